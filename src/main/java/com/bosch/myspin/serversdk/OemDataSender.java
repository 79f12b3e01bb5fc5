package com.bosch.myspin.serversdk;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

/**
 * Instance of this interface can be used to send OEM data.
 * <p/>
 * OemDataSender should be used to exchange some data between mySPIN server and mySPIN client.
 *
 * @see OemDataReceiver
 * @see OemDataSenderListener
 * @see OemDataManager#registerOemDataReceiver(OemDataReceiver receiver, Handler handler)
 * @see OemDataManager#registerOemDataSenderListener(OemDataSenderListener oemDataSenderListener)
 */
public interface OemDataSender {

    /**
     * Call this function to send a data buffer to the receiver.
     * <p/>
     * A best practice might be to wait for {@link OemDataSenderListener#onOemDataSenderAvailable(OemDataSender sender)} before
     * sending data.</br>
     *
     * @param oemDataKey  id identifying the oem data and associated content
     * @param pendingData data buffer to be send
     * @throws MySpinException if mySPIN is not connected
     */
    @WorkerThread
    void write(int oemDataKey, @NonNull byte[] pendingData) throws MySpinException;

}
