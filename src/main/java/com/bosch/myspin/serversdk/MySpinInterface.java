package com.bosch.myspin.serversdk;

import android.os.Bundle;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

/**
 * This interface is used by the mySPIN SDK to send requests to the other side of the connection.
 */
public interface MySpinInterface {

    /**
     * Threading contract: onStart, sendRequest and sendBundle run on the main thread, and
     * sendTouchData runs on a worker. sendControlMessage, sendAndReceive and getSettings accept
     * any thread, so implementations of those methods must tolerate concurrent calls.
     */
    @MainThread
    void onStart();

    /**
     * Send a touch event.
     *
     * @param offsetX x-coordinate of the touch event
     * @param offsetY y-coordinate of the touch event
     * @param state   state of the touch event
     */
    @WorkerThread
    void sendTouchData(int offsetX, int offsetY, int state);

    /**
     * Send a control message.
     *
     * @param command the command value
     * @param content paramters as key,value
     */
    @AnyThread
    void sendControlMessage(int command, Bundle content);

    /**
     * Send a request.
     *
     * @param type    request type
     * @param request request serialized String
     * @param content content bundle
     */
    @MainThread
    void sendRequest(int type, String request, Bundle content);

    /**
     * Send a Bundle.
     */
    @MainThread
    void sendBundle(Bundle bundle);

    /**
     * Sends a message and returns the response.
     *
     * @param type    The command value
     * @param content A {@link Bundle} to pass the message content
     * @return A {@link Bundle} containing response parameters
     */
    @AnyThread
    Bundle sendAndReceive(int type, Bundle content);

    /**
     * Provides current settings of the active mySPIN connection.
     */
    @AnyThread
    MemoryBuffer getSettings();

}
