/*
 * Tracks the OEM data state of the current mySPIN connection and carries OEM data both ways.
 * Main-thread lifecycle calls update a connection state and a started flag, and these decide when
 * the registered sender listener hears that a sender is available, unavailable or closed. Incoming
 * data arrives on a binder thread and is posted to the receiver's Handler. Registering or
 * unregistering a receiver asks the peer to open or close the read channel once an interface is
 * set and the IVI is OEM capable. Outgoing writes go through a per-connection sender object.
 */
package com.bosch.myspin.serversdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.AnyThread;
import androidx.annotation.BinderThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.bosch.myspin.serversdk.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles the exchange of OEM data over the mySPIN connection.
 */
public final class OemDataFeature {
    /**
     * The connection state of the last established connection.
     */
    private enum ConnectionState {
        /**
         * The default state, reached when no mySPIN connection is established.
         */
        DISCONNECTED,

        /**
         * The state is reached only if the connected IVI supports OEM data.
         */
        OEM_CAPABLE_IVI,

        /**
         * The state is reached only if the connected IVI did not support OEM data.
         */
        NON_OEM_IVI
    }

    /**
     * True from onOemDataStart until onDisconnected, which reads and clears it in one step.
     */
    private final AtomicBoolean oemDataStarted = new AtomicBoolean();

    /**
     * buffer for write operations
     */
    private final Bundle writeBundle = new Bundle();

    /**
     * Starts DISCONNECTED. Only OEM_CAPABLE_IVI lets messages reach the interface, yet NON_OEM_IVI
     * still passes the connected check in write.
     */
    private final AtomicReference<ConnectionState> connectionState = new AtomicReference<>(ConnectionState.DISCONNECTED);

    private final AtomicReference<MySpinInterface> oemDataInterface = new AtomicReference<>();
    /**
     * The receiver and its handler are set and cleared separately, not as one atomic pair, so each
     * reader checks its own reference for null.
     */
    private final AtomicReference<OemDataReceiver> receiver = new AtomicReference<>();
    private final AtomicReference<Handler> receiverHandler = new AtomicReference<>();
    private final AtomicReference<OemDataSenderListener> senderListener = new AtomicReference<>();
    /**
     * Holds the sender given to the listener for this connection; write compares itself against it
     * to reject senders from an earlier connection.
     */
    private final AtomicReference<OemDataSenderImpl> activeSender = new AtomicReference<>();
    /**
     * Lets sender-listener registration from any thread decide and notify on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * To be called when connection to mySPIN server is established.
     * <p/>
     * If the server is OEM Data capable and a receiver is registered, the read channel is opened.
     *
     * @param iviOemDataCapable If true, the server is IVI and supports the OEM Data transmission;
     *                          false means other wise.
     */
    @MainThread
    public final void onConnectionEstablished(final boolean iviOemDataCapable) {
        log("onConnectionEstablished(iviOemDataCapability=" + iviOemDataCapable + ")");
        connectionState.set(iviOemDataCapable ? ConnectionState.OEM_CAPABLE_IVI : ConnectionState.NON_OEM_IVI);
        if (iviOemDataCapable) {
            // Opens the read channel for a receiver registered before the connection, because
            // registerReceiver's own request was skipped while the state was not OEM capable.
            if (receiverHandler.get() != null && receiver.get() != null) {
                transmitReadChannelState(true);
            }
        } else {
            final OemDataSenderListener listener = senderListener.get();
            if (listener != null) {
                log("onConnectionEstablished, ivi is not oem Data capable, notify: onOemDataSenderUnavailable()");
                listener.onOemDataSenderUnavailable();
            }
        }

    }

    /**
     * Call this function when the mySPIN connection is closed, to reset the connection state,
     * drop the active sender and inform the sender listener if the channel was open.
     */
    @MainThread
    public final void onDisconnected() {
        log("onDisconnected()");
        connectionState.set(ConnectionState.DISCONNECTED);

        final OemDataSenderListener listener = senderListener.get();
        // A second disconnect, or one with no prior start event, finds false here and sends no
        // closed notification.
        final boolean needsNotification = oemDataStarted.getAndSet(false);

        // After this, a sender the app still holds fails write with MySpinException while
        // disconnected, and with IllegalStateException after reconnecting.
        activeSender.set(null);

        if (listener != null && needsNotification) {
            log("inform oemDataSenderListener about closed channel");
            listener.onOemDataSenderClosed();
        }
    }

    /**
     * Start the OEM data communication.
     */
    @MainThread
    public final void onOemDataStart() {
        log("onOemDataStartEvent()");
        oemDataStarted.set(true);

        final OemDataSenderListener listener = senderListener.get();
        if (listener != null) {
            log("oemDataSenderListener already registered, notify onOemDataSenderAvailable");
            // compareAndSet keeps an existing sender, so repeated start events within one
            // connection hand the listener the same instance.
            activeSender.compareAndSet(null, new OemDataSenderImpl());
            listener.onOemDataSenderAvailable(activeSender.get());
        }
    }

    /**
     * Initialise the OEM data communication.
     *
     * @param mySpinInterface Interface to send message to client
     */
    @MainThread
    public final void initialize(final MySpinInterface mySpinInterface) {
        log("initialize(MySpinInterface)");
        oemDataInterface.set(mySpinInterface);
    }

    /**
     * Terminate the OEM data communication.
     */
    @MainThread
    public final void deinitialize() {
        log("deinitialize()");
        oemDataInterface.set(null);
    }

    @AnyThread
    public final void registerReceiver(final OemDataReceiver oemDataReceiver, final Handler handler) {
        log("registerOemDataReceiver(OemDataReceiver, Handler)");
        receiver.set(oemDataReceiver);
        receiverHandler.set(handler);
        // This request is dropped if no interface is set or the IVI is not yet OEM capable;
        // onConnectionEstablished sends it later.
        transmitReadChannelState(true);
    }

    @AnyThread
    public final void unregisterReceiver() {
        log("unregisterOemDataReceiver()");
        receiver.set(null);
        // The receiver is cleared first, so an already posted packet finds null and is dropped
        // with a warning. Passing null then removes everything still queued on that handler.
        final Handler prevHandler = receiverHandler.getAndSet(null);
        if (prevHandler != null) {
            prevHandler.removeCallbacksAndMessages(null);
        }
        transmitReadChannelState(false);
    }

    @BinderThread
    public final void onOemDataReceived(final int oemDataKey, @NonNull final byte[] oemData) {
        // The handler is read here and the receiver again when the task runs, so an unregister in
        // between drops the packet.
        final Handler readHandler = receiverHandler.get();
        if (readHandler != null) {
            readHandler.post(new Runnable() {

                @Override
                public final void run() {
                    final OemDataReceiver oemDataReceiver = receiver.get();
                    if (oemDataReceiver != null) {
                        log(StringBuilderFactory.create("onOemDataReceived with key=").append(oemDataKey).append(" with data size=").append(oemData.length).toString());
                        oemDataReceiver.onOemDataReceived(oemDataKey, oemData);
                    } else {
                        Logger.logWarning(Logger.LogComponent.OemData, new StringBuilder().append("OemDataFeature/").append("onOemDataReceived called and posted, but the read-channel is already closed, packet will be dropped").toString());
                    }
                }
            });
        } else {
            Logger.logWarning(Logger.LogComponent.OemData, new StringBuilder().append("OemDataFeature/").append("onOemDataReceived called, but the read-channel is already closed, packet will be dropped").toString());
        }
    }

    @AnyThread
    public final void registerSenderListener(final OemDataSenderListener listener) {
        log("registerOemDataSenderListener");
        senderListener.set(listener);
        // Running on the main thread orders this check with onConnectionEstablished and
        // onOemDataStart. The task notifies the listener passed here even if another was
        // registered meanwhile.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (oemDataStarted.get()) {
                    log("notify onOemDataSenderAvailable");
                    activeSender.compareAndSet(null, new OemDataSenderImpl());
                    listener.onOemDataSenderAvailable(activeSender.get());
                } else if (connectionState.get() == ConnectionState.NON_OEM_IVI) {
                    log("notify onOemDataSenderUnavailable");
                    listener.onOemDataSenderUnavailable();
                } // else: no information available yet, wait for the next callback
            }
        });
    }

    @AnyThread
    public final void unregisterSenderListener() {
        log("unregisterOemDataSenderListener");
        senderListener.set(null);
    }

    @AnyThread
    private void transmitReadChannelState(final boolean enabled) {
        log("transmitReadChannelStateIfPossible(canHandleOemData=" + enabled + ")");

        final Bundle surfaceBundle = new Bundle();
        surfaceBundle.putBoolean("KEY_START_STOP_OEM_DATA", enabled);

        final MySpinInterface intf = this.oemDataInterface.get();
        // When no interface is set or the state is not OEM capable, nothing is sent and the
        // request is not kept for later.
        final boolean oemCapable = connectionState.get() == ConnectionState.OEM_CAPABLE_IVI;
        if (intf != null && oemCapable) {
            intf.sendControlMessage(24, surfaceBundle);
        }
    }

    private final class OemDataSenderImpl implements OemDataSender {
        @WorkerThread
        @Override
        public final void write(final int oemDataKey, @NonNull final byte[] oemData) throws MySpinException {
            final int dataSize = oemData.length;
            log("writeOemData with key: " + oemDataKey + " data size: " + dataSize);

            // The limit is inclusive: a 65536-byte array passes, while 65537 bytes throws.
            if (dataSize > 65536) {
                throw new IllegalArgumentException("Data exceeds allowed size of 64 KByte");
            }

            // The checks run as size, then connection, then ownership, so a stale sender used
            // while disconnected gets MySpinException rather than IllegalStateException.
            if (connectionState.get() == ConnectionState.DISCONNECTED) {
                throw new MySpinException("mySPIN is not connected");
            }

            if (this != activeSender.get()) {
                throw new IllegalStateException("This OemDataSender instance does not belong to the current mySPIN connection. Please acquire for new connection a new OemDataSender by using the OemDataSenderListener");
            }

            // writeBundle is one shared buffer, and this monitor keeps concurrent writes from
            // mixing keys and arrays between clear and send.
            synchronized (writeBundle) {
                writeBundle.clear();
                writeBundle.putInt("KEY_OEM_DATA_KEY", oemDataKey);
                writeBundle.putByteArray("KEY_OEM_DATA_ARRAY", oemData);

                final MySpinInterface intf = oemDataInterface.get();
                final boolean oemCapable = isOemCapable(OemDataFeature.this);

                // On a NON_OEM_IVI connection, or with no interface, write returns without error
                // and sends nothing. The reply from sendAndReceive is ignored.
                if (intf != null && oemCapable) {
                    intf.sendAndReceive(25, writeBundle);
                }
            }
        }
    }

    static boolean isOemCapable(final OemDataFeature self) {
        return self.connectionState.get() == ConnectionState.OEM_CAPABLE_IVI;
    }

    /**
     * Each debug line is prefixed with the class name and tagged OemData.
     */
    private void log(final String message) {
        Logger.logDebug(Logger.LogComponent.OemData, "OemDataFeature/" + message);
    }

}
