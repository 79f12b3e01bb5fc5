package com.bosch.myspin.serversdk;

import android.os.Bundle;

import androidx.annotation.MainThread;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * This feature sends the MY{@code SPIN} launcher application state
 * through the {@link MySpinInterface}.
 */
@MainThread
public final class LauncherAppStateFeature {

    /**
     * Enum definition for MY{@code SPIN} launcher application state.
     */
    public enum State {
        /**
         * Ordinals are sent to the peer as the state value. NotVisible is 0, VisibleFirst 1 and
         * VisibleOther 2, so reordering or inserting constants changes what is sent.
         */
        NotVisible,
        VisibleFirst,
        VisibleOther,
        /** No state known. */
        UNKNOWN
    }

    /* ********************************************************************************************
    |                                    * Variables *                                            |
    ******************************************************************************************** */
    private static final Logger.LogComponent logComponent = Logger.LogComponent.LauncherSDK;
    /**
     * Static, so the last known state survives deinitialize and is shared by every instance.
     */
    private static State launcherAppState = State.UNKNOWN;
    private MySpinInterface mySpinInterface;

    /**
     * Initialize {@link LauncherAppStateFeature} internally.
     * @param mySpinInterface instance of {@link MySpinInterface}
     */
    public void initialize(final MySpinInterface mySpinInterface) {
        Logger.logDebug(logComponent, "LauncherAppStateFeature/initialize() called with: mySpinInterface = ["
                + mySpinInterface + "]");
        this.mySpinInterface = mySpinInterface;
    }

    /**
     * Forwards the known launcher app state on connection.
     */
    public void onConnected() {
        Logger.logDebug(logComponent, "LauncherAppStateFeature/onConnected() called");
        // Forwards only a known state, since forwardLauncherAppState throws for UNKNOWN.
        if (LauncherAppStateFeature.launcherAppState != State.UNKNOWN) {
            forwardLauncherAppState();
        }
    }

    /**
     * De-initialize.
     */
    public void deinitialize() {
        Logger.logDebug(logComponent, "LauncherAppStateFeature/deinitialize() called");
        // Don't reset the state to UNKNOWN, just set the mySpinInterface to null
        mySpinInterface = null;
    }

    private void forwardLauncherAppState() {
        Logger.logDebug(logComponent, "LauncherAppStateFeature/forwardLauncherAppState() called");
        if (launcherAppState == State.UNKNOWN) {
            throw new IllegalStateException("forwardLauncherAppState for state UNKNOWN is not possible.");
        }
        // A null interface, before initialize or after deinitialize, makes this throw instead of
        // silently dropping the state.
        if (mySpinInterface != null) {
            final Bundle bundle = new Bundle();
            bundle.putInt("com.bosch.myspin.KEY_LAUNCHER_APP_STATE", launcherAppState.ordinal());
            mySpinInterface.sendControlMessage(21, bundle);
        } else {
            throw new IllegalStateException("forwardLauncherAppState not possible, "
                    + "as LauncherAppStateFeature is not initialized.");
        }
    }
}
