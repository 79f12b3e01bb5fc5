/*
 * Creates ViewCapturer sessions that all share one Handler and one ClientViewTree that is held
 * only weakly. A null DisplayManager is rejected at construction and the rest is kept for package
 * code.
 */
package com.bosch.myspin.serversdk;

import android.hardware.display.DisplayManager;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.bosch.myspin.serversdk.service.client.ClientViewTree;

import java.lang.ref.WeakReference;

/**
 * A factory class, which creates {@link ViewCapturer} instances.
 */
public final class DisplayHandlerFactory implements ScreenCaptureManager.ServiceBridge{
    /**
     * Held weakly, so this factory does not keep the client alive; once it is collected,
     * createSession passes null on.
     */
    private final WeakReference<ClientViewTree> clientRef;
    private final Handler handler;

    final DisplayManager displayManager;

    public DisplayHandlerFactory(DisplayManager displayManager,
                                 @NonNull ClientViewTree client,
                                 @NonNull Handler handler) {
        // Only the DisplayManager is checked here; the client and handler are taken as given.
        if (displayManager == null) {
            throw new IllegalStateException("Dispaly manager shouldn't be null");
        }
        this.clientRef = new WeakReference<>(client);
        this.handler = handler;
        this.displayManager = displayManager;
    }

    public ViewCapturer createSession(final RenderHost host) {
        // The client is read on each call, so sessions created after the client is collected
        // receive null.
        return new ViewCapturer(host, clientRef.get(), handler);
    }
}
