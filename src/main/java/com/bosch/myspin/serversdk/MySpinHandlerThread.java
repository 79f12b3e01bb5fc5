package com.bosch.myspin.serversdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * <p>Helper class to execute tasks on an own thread  with own message-loop.
 */
@AnyThread
final class MySpinHandlerThread implements ScreenListener {
    private static final Logger.LogComponent logComponent = Logger.LogComponent.SDKMain;

    @Nullable
    private Handler.Callback callback;

    @Nullable
    volatile android.os.Handler handler;

    HandlerThread handlerThread;
    private volatile boolean disposed;

    @MainThread
    MySpinHandlerThread(@NonNull final String name) {
        handlerThread = new HandlerThread(name);
    }

    @Override
    @MainThread
    public final void onShow() {
        Logger.logInfo(logComponent, "MySpinHandlerThread/start()");
        // A disposed object cannot be started again, because onHide has already nulled
        // handlerThread. The Thread class also refuses a second start() on the same instance.
        if (disposed) {
            throw new IllegalStateException("MySpinHandlerThread/start call not supported on disposed object.");
        }
        handlerThread.start();
    }

    @Override
    @MainThread
    public final synchronized void onHide() {
        // The flag is set first and is volatile. The unsynchronized onShow and onDestroy therefore
        // see it and throw instead of touching the nulled thread.
        disposed = true;

        if (handler != null) {
            // Pending messages are dropped before the looper quits, so none of them runs during
            // shutdown.
            handler.removeCallbacksAndMessages(null);
        }

        if (handlerThread != null) {
            handlerThread.quit();
        }

        handlerThread = null;
        handler = null;
        callback = null;
    }

    /**
     * Get thread handler for posting messages.
     * Creates the handler on first use.
     *
     * @return The handler.
     */
    @Override
    public final synchronized Handler getHandler() {
        if (disposed) {
            throw new IllegalStateException("MySpinHandlerThread/getHandler call not supported on disposed MySpinHandlerThread object.");
        }
        if (handler == null) {
            // This must follow onShow. getLooper blocks until the thread's looper is ready, and it
            // returns null if the thread was never started.
            Looper handlerLooper = handlerThread.getLooper();
            // Only the callback constructor sets callback. With it set, every message goes to that
            // callback instead of the plain Handler.
            if (callback != null) {
                handler = new Handler(handlerLooper, callback);
            } else {
                handler = new Handler(handlerLooper);
            }
        }
        return handler;
    }

    @Override
    @MainThread
    public final void onDestroy() {
        Logger.logInfo(logComponent, "MySpinHandlerThread/setPriority( " + Thread.MAX_PRIORITY + " )");
        if (disposed) {
            throw new IllegalStateException("MySpinHandlerThread/setPriority call not supported on disposed object.");
        }
        // The priority is raised to Thread.MAX_PRIORITY (10). Like the other calls, this throws
        // once the object is disposed.
        handlerThread.setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Creates a handler thread named "CompressionBGThread".
     *
     * @param callback The callback implementation which will receive all messages posted to this thread
     */
    @MainThread
    MySpinHandlerThread(@Nullable final Handler.Callback callback) {
        // Callback instances always use this fixed thread name.
        this("CompressionBGThread");
        this.callback = callback;
    }

    /**
     * Post a message with no data to the handler thread.
     *
     * @param what The message to send.
     */
    @Override
    public final synchronized void onState(int what) {
        if (disposed) {
            throw new IllegalStateException("MySpinHandlerThread/sendEmptyMessage call not supported on disposed object.");
        }
        // getHandler creates the handler on first use, so onShow must already have started the
        // thread.
        getHandler().sendEmptyMessage(what);
    }
}
