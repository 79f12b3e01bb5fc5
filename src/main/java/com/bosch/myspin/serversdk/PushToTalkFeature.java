package com.bosch.myspin.serversdk;

import android.os.Bundle;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;

import com.bosch.myspin.serversdk.utils.Logger;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Internal class.
 *
 * Feature which enables apps to react on push-to-talk button press on the HEADUNIT device.
 *
 * Apps can register own {@link PushToTalkListener}s on
 * {@link #registerPushToTalkListener(PushToTalkListener)}.
 *
 * The method {@link #onPushToTalkEvent()} will forward the push-to-talk button press to all
 * registered listeners.
 *
 * @see PushToTalkListener
 */
@AnyThread
public final class PushToTalkFeature {

    /**
     * Define log tag
     */
    private static final Logger.LogComponent logComponent = Logger.LogComponent.PushToTalk;

    /**
     * Listeners which want to receive the push-to-talk event
     */
    private final CopyOnWriteArraySet<PushToTalkListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Informs whether current app can handle push-to-talk event or not
     */
    private volatile boolean canHandlePushToTalk;

    /**
     * The interface used to send the app capabilities to the service.
     */
    private volatile MySpinInterface service;

    private boolean connected;

    
    /*internal*/ @MainThread
    public void initialize(MySpinInterface service){
        Logger.logDebug(logComponent, "PushToTalkFeature/initialize()");
        this.service = service;
    }
    
/*internal*/
    public void registerPushToTalkListener(final PushToTalkListener listener) {
        Logger.logDebug(logComponent, "PushToTalkFeature/registerPushToTalkListener()");
        // The capability is sent only when the first listener arrives and only if the app has
        // declared it can handle push-to-talk. Later registrations send nothing.
        if ((listeners.isEmpty()) && (canHandlePushToTalk)) {
            //the first app which wants to receive the ptt events, and it can handle it
            sendCanHandlePushToTalk(true);
        }
        listeners.add(listener);
    }

    /*internal*/
    public void unregisterPushToTalkListener(final PushToTalkListener listener) {
        Logger.logDebug(logComponent, "PushToTalkFeature/unregisterPushToTalkListener()");
        // remove is false for a listener that was never registered, so nothing is sent then. False
        // is sent only when the last listener leaves.
        if (listeners.remove(listener)) {
            if (listeners.isEmpty()) {
                //no more apps receive ptt events, so the current app can not handle it as well
                sendCanHandlePushToTalk(false);
            }
        }
    }

    /*internal*/
    public synchronized void setCanHandlePushToTalk(final boolean canHandlePushToTalk) {
        Logger.logDebug(logComponent, "PushToTalkFeature/setCanHandlePushToTalk(" + canHandlePushToTalk + ")");
        // A repeated call with the same value sends nothing.
        if (this.canHandlePushToTalk != canHandlePushToTalk) {
            this.canHandlePushToTalk = canHandlePushToTalk;
            if ((canHandlePushToTalk) && (!listeners.isEmpty())) {
                //the current app can handle ptt events, and at least one app wants to receive it now
                sendCanHandlePushToTalk(true);
            } else if (!canHandlePushToTalk) {
                //the current app can not handle ptt events, inform the service about this
                sendCanHandlePushToTalk(false);
            } else {
                // True with no listener sends nothing now. The first registerPushToTalkListener
                // call sends it later.
                Logger.logDebug(logComponent, "PushToTalkFeature/setCanHandlePushToTalk(true): App does "
                                + "not receive push to talk events until it registers a new PushToTalkListener.");
            }
        }
    }

    /**
     * Send control message to the service with the current status if the current app can handle push-to-talk
     * events or not.
     * @param isAppReceivingPttEvents true: app can handle the ptt event
     */
    private synchronized void sendCanHandlePushToTalk(final boolean isAppReceivingPttEvents) {
        // While disconnected the message is dropped, not queued. onConnected later resends only a
        // true value.
        if (connected) {
            Bundle data = new Bundle();
            data.putBoolean("KEY_CAN_HANDLE_PTT_EVENT", isAppReceivingPttEvents);
            service.sendControlMessage(23, data);
        }
    }

    /*internal*/ @MainThread
    public synchronized void onPushToTalkEvent() {
        Logger.logDebug(logComponent, "PushToTalkFeature/onPushToTalkEvent()");
        // The copy-on-write set iterates over a snapshot, so a listener may unregister itself
        // inside its callback without breaking the loop.
        Iterator<PushToTalkListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onPushToTalkEvent();
        }
    }
    
    /*internal*/@MainThread
    public synchronized void deinitialize(){
        Logger.logDebug(logComponent, "PushToTalkFeature/deinitialize()");
        // Listeners are cleared without sending false to the service, and connected keeps its
        // value.
        this.service = null;
        // RESET PROPERTIES
        canHandlePushToTalk = false;
        listeners.clear();
    }

    /*internal*/ @MainThread
    public synchronized void onConnected() {
        Logger.logDebug(logComponent, "PushToTalkFeature/onConnectionEstablished()");
        connected = true;
        // Both canHandlePushToTalk and whether any listener is registered are checked here.
        if ((canHandlePushToTalk) && (!listeners.isEmpty())) {
            // if the app already told the SDK that can handle the PTT event, but at the moment
            // when it was told, the SDK was not connected, at this moment, when the SDK is
            // connected now, send it to the service.
            Logger.logDebug(logComponent, "PushToTalkFeature/onConnectionEstablished sending " +
                    "app capability to service. ");
            sendCanHandlePushToTalk(true);
        }
    }
    
    /*internal*/@MainThread
    public void onDisconnected(){
        Logger.logDebug(logComponent, "PushToTalkFeature/onDisconnected()");
        this.connected = false;
    }
}
