package com.bosch.myspin.serversdk;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

/**
 * Clients can implement this interface to get {@link OemDataSender} callbacks
 * @see OemDataManager#registerOemDataSenderListener(OemDataSenderListener)
 */
@MainThread
public interface OemDataSenderListener {

    /**
     * Invoked when a new {@link OemDataSender} was initialized and thereby is available for use.
     * {@link #onOemDataSenderClosed()} will also be invoked after this function, when it
     * becomes no longer available.
     *
     * @see #onOemDataSenderUnavailable()
     * @see #onOemDataSenderClosed()
     */
    void onOemDataSenderAvailable(@NonNull OemDataSender sender);

    /**
     * Invoked when the current {@link OemDataSender} was previously available for use but
     * is now closed and may no long be used.
     *
     * @see #onOemDataSenderAvailable(OemDataSender sender)
     */
    void onOemDataSenderClosed();

    /**
     * Invoked if the {@link OemDataSender} is unavailable
     * because the connected IVI is not prepared for oem data.
     *
     * @see #onOemDataSenderAvailable(OemDataSender sender)
     * @see #onOemDataSenderClosed()
     */
    void onOemDataSenderUnavailable();

}
