/*
 * Keeps one connected window per activity, created lazily on show and dropped on dismiss. Settings
 * for new windows (configuration, hint text and lock-screen window options) are held here.
 * restoreFromBundle sets them and marks a pending configuration, which makes the next show for an
 * activity of the restored package pass true to ConnectedWindow.show. dismissAllWindows posts a
 * dismissal to each activity's decor view and resets every shared setting at once, while the map
 * entries are removed only as those posts run.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bosch.myspin.serversdk.AppOverLockScreenFeature;
import com.bosch.myspin.serversdk.ConnectedScreenConfiguration;
import com.bosch.myspin.serversdk.Marker;
import com.bosch.myspin.serversdk.utils.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

@MainThread
public final class ConnectedWindowManager {
    private static final Logger.LogComponent logComponent = Logger.LogComponent.UI;
    /**
     * Raw map from owner Activity to its ConnectedWindow; keys are activity instances, so each
     * activity has its own window.
     */
    private final HashMap windows;
    private final Marker sdkConnection;
    @Nullable
    private ConnectedScreenConfiguration configuration;
    private String connectedPackage;
    private boolean hasPendingConfiguration;
    @Nullable
    private String hintText;

    private AppOverLockScreenFeature windowOptions;

    @AnyThread
    public ConnectedWindowManager(@NonNull Marker sdkConnection) {
        this.sdkConnection = sdkConnection;
        windows = new HashMap();
    }

    /**
     * Removing the entry after dismissing makes the next show for this activity build a fresh
     * window with the current settings.
     */
    public final void dismiss(@NonNull Activity ownerActivity) {
        Logger.logDebug(logComponent, "MySpinConnectedWindowManager/dismiss");
        ConnectedWindow connectedWindow = (ConnectedWindow) windows.get(ownerActivity);
        if (connectedWindow != null) {
            connectedWindow.dismiss();
            windows.remove(ownerActivity);
        }
    }

    /**
     * Null activities and windows that are not showing are skipped; a window shown later runs the
     * orientation update itself inside show.
     */
    public final void onConfigurationChanged(@Nullable Activity ownerActivity) {
        Logger.logDebug(logComponent, "MySpinConnectedWindowManager/onConfigurationChanged");
        if (ownerActivity == null) {
            return;
        }

        ConnectedWindow connectedWindow = (ConnectedWindow) windows.get(ownerActivity);
        if (connectedWindow != null) {
            if (connectedWindow.isShowing()) {
                connectedWindow.updateLayoutForOrientation();
            }
        }
    }

    /**
     * Posting to the decor view runs the dismissal on the main thread after the work already
     * queued there.
     */
    public final void dismissAsync(@NonNull Activity ownerActivity) {
        Window window = ownerActivity.getWindow();
        View decorView = window.getDecorView();
        decorView.post(new DismissRunnable(this, ownerActivity));
    }

    public final void show(@NonNull Activity ownerActivity) {
        Logger.logDebug(logComponent, "MySpinConnectedWindowManager/show");
        ConnectedWindow connectedWindow = (ConnectedWindow) windows.get(ownerActivity);
        if (connectedWindow == null) {
            connectedWindow = new ConnectedWindow(
                    ownerActivity, configuration, hintText, sdkConnection, windowOptions
            );
            windows.put(ownerActivity, connectedWindow);
        }
        // True only on the first show after restoreFromBundle and only for an activity of the
        // restored package. connectedPackage is read only when the pending flag is set, and
        // restoreFromBundle sets both together. The flag is cleared after any show, matching or
        // not.
        connectedWindow.show(hasPendingConfiguration && connectedPackage.equals(ownerActivity.getPackageName()));
        hasPendingConfiguration = false;
    }

    /**
     * Stored for windows created later and pushed to every existing window now.
     */
    public final void setHintText(String text) {
        hintText = text;
        for (ConnectedWindow connectedWindow : (Collection<ConnectedWindow>)windows.values()) {
            connectedWindow.setOverlayText(text);
        }
    }

    /**
     * Because dismissals are posted, the key set is not changed while it is being iterated;
     * entries leave the map when each runnable calls dismiss. Shared settings reset immediately,
     * so a window created afterwards uses the default configuration and no hint text.
     */
    public final void dismissAllWindows() {
        Logger.logDebug(logComponent, "MySpinConnectedWindowManager/dismissAllWindows");
        if (!windows.isEmpty()) {
            Set<Activity> ownerActivities = windows.keySet();
            for (Activity ownerActivity : ownerActivities) {
                ownerActivity.getWindow().getDecorView().post(new DismissRunnable(this, ownerActivity));
            }
        }
        connectedPackage = null;
        hasPendingConfiguration = false;
        configuration = null;
        hintText = null;

        windowOptions = null;
    }

    /**
     * The configuration is replaced only when the bundle holds one under the key; the class loader
     * is set first so the parcelable can be read.
     */
    public final void restoreFromBundle(@NonNull Bundle savedInstanceState,
                                        @NonNull String packageName,
                                        @NonNull AppOverLockScreenFeature   windowOptions) {
        Bundle configurationBundle = savedInstanceState.getBundle("com.bosch.myspin.KEY_CONNECTED_WINDOW_CONFIGURATION");
        if (configurationBundle != null) {
            configurationBundle.setClassLoader(ConnectedScreenConfiguration.class.getClassLoader());
            configuration = configurationBundle.getParcelable("com.bosch.myspin.KEY_CONNECTED_WINDOW_CONFIGURATION");
        }
        connectedPackage = packageName;
        hasPendingConfiguration = true;

        this.windowOptions = windowOptions;
    }
}
