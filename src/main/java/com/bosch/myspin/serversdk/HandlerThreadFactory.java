package com.bosch.myspin.serversdk;

import android.os.Handler;

/**
 * <p>Use this class for instantiating a new HandlerThread.
 */
public final class HandlerThreadFactory {

    /**
     * Creates a new {@link MySpinHandlerThread} named "VirtualDisplayReader".
     *
     * @return a newly created ScreenListener instance
     */
    public static ScreenListener createHandlerThread() {
        // Each call creates a new, unstarted thread. onShow must be called before the handler is
        // used.
        return new MySpinHandlerThread("VirtualDisplayReader");
    }

    /**
     * Creates a new {@link MySpinHandlerThread} whose messages are handled by the given callback.
     *
     * @return a newly created ScreenListener instance
     */
    public static ScreenListener createHandlerThreadWithCallback(final Handler.Callback callback) {
        // A null callback is allowed, and a plain handler is then used. The thread is always named
        // "CompressionBGThread".
        return new MySpinHandlerThread(callback);
    }

}
