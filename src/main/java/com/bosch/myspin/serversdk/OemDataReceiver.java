package com.bosch.myspin.serversdk;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

/**
 * Interface to be implemented for OEM data receiving.<br/>
 * Instance of this interface can be registered to mySPIN services by appropriate call of {@link OemDataManager#registerOemDataReceiver(OemDataReceiver receiver, Handler handler)}.
 */
public interface OemDataReceiver {
    /**
     * This callback is issued on receiving oem data with the given key.
     * <p/>
     * The execution context of this callback is the Handler given at registration.
     *
     * @param oemDataKey id identifying the oem data and associated content
     * @param oemData    data buffer
     */
    @WorkerThread
    void onOemDataReceived(int oemDataKey, @NonNull byte[] oemData);
}
