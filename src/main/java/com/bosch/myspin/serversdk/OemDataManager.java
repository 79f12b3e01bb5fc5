package com.bosch.myspin.serversdk;

import android.os.Handler;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * This class provides access to the {@link OemDataSender} API.
 * The OemDataSender and OemDataReceiver allow to exchange data from client (e.g. Phone) to server (e.g. IVI)
 * and vice-versa.
 */
@AnyThread
public class OemDataManager {

    /**
     * All OEM data log lines are tagged with the OemData component.
     */
    private static final Logger.LogComponent logComponent = Logger.LogComponent.OemData;

    /**
     * Registers the application to the mySPIN services, so it will receive OEM data by calling the given receiver callback
     * from the given Handler context.
     * <p/>
     * With the help of {@link #unregisterOemDataReceiver()} the receiver can be unregistered again.
     * @param oemDataReceiver Instance of an OEM data receiver
     * @param handler         the handler in which the callback should be called
     */
    public void registerOemDataReceiver(@NonNull OemDataReceiver oemDataReceiver, @NonNull Handler handler) {
        // When the SDK is disabled, the call is silently ignored and nothing is registered. Every
        // method of this class follows this rule.
        if (MySpinServerSDK.sharedInstance().isDisabled()) {
            return;
        }
        Logger.logDebug(logComponent, "OemDataManager/registerOemDataReceiver(OemDataReceiver,Handler)");
        // The feature keeps one receiver and one handler. A new registration replaces the previous
        // pair and asks the client to open the read channel if an OEM-capable IVI is connected.
        MySpinServerSDK.sharedInstance().sdkCore.getOemDataFeature().registerReceiver(oemDataReceiver, handler);
    }

    /**
     * Register a OemDataSenderListener and use the provided {@link OemDataSender} for sending OEM data.<br/>
     * The listener is notified on the main thread whenever the availability of the OemDataSender changes.<br/>
     * A new OemDataSender will be provided whenever the mySPIN connection is reestablished and the availability of
     * the OemDataSender is signaled by {@link OemDataSenderListener#onOemDataSenderAvailable(OemDataSender)}.<br/>
     * As soon as {@link OemDataSenderListener#onOemDataSenderClosed()} is called, the supplied {@link OemDataSender} of
     * {@link OemDataSenderListener#onOemDataSenderAvailable(OemDataSender)} becomes invalid.
     */
    public void registerOemDataSenderListener(@NonNull OemDataSenderListener oemDataSenderListener) {

        if (MySpinServerSDK.sharedInstance().isDisabled()) {
            return;
        }
        Logger.logDebug(logComponent, "OemDataManager/registerOemDataSenderListener(OemDataSenderListener)");
        // Only one listener is held, so registering replaces any earlier one. The listener's
        // callbacks are posted to the main thread.
        MySpinServerSDK.sharedInstance().sdkCore.getOemDataFeature().registerSenderListener(oemDataSenderListener);
    }

    /**
     * This function may have no effect, if the application was not registered before.
     * <p/>
     * To unregister the application from mySPIN services, i.e. to make sure it will not receive any OEM
     * data from the client.
     */
    public void unregisterOemDataReceiver() {

        if (MySpinServerSDK.sharedInstance().isDisabled()) {
            return;
        }
        Logger.logDebug(logComponent, "OemDataManager/unregisterOemDataReceiver()");
        // Callbacks still queued on the old handler are removed, and the client is asked to close
        // the read channel.
        MySpinServerSDK.sharedInstance().sdkCore.getOemDataFeature().unregisterReceiver();
    }

    /**
     * Unregisters the last {@link OemDataSenderListener} registered by using {@link #registerOemDataSenderListener(OemDataSenderListener)}.
     */
    public void unregisterOemDataSenderListener() {

        if (MySpinServerSDK.sharedInstance().isDisabled()) {
            return;
        }
        Logger.logDebug(logComponent, "OemDataManager/unregisterOemDataSenderListener()");
        // This clears the single listener slot. A callback that was already posted still reaches
        // the listener it captured.
        MySpinServerSDK.sharedInstance().sdkCore.getOemDataFeature().unregisterSenderListener();
    }

}
