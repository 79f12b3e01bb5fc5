package util;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * One background looper thread for short audio work. cleanup() ends it; the next getInstance()
 * starts a new one.
 */
public class ResourceCleaner {
    private static ResourceCleaner instance;
    private final HandlerThread thread;

    private ResourceCleaner() {
        thread = new HandlerThread("ResourceCleaner");
        thread.start();
    }

    public static synchronized ResourceCleaner getInstance() {
        if (instance == null) instance = new ResourceCleaner();
        return instance;
    }

    public Looper getLooper() {
        return thread.getLooper();
    }

    public static synchronized void cleanup() {
        if (instance != null) {
            instance.thread.quitSafely();
            instance = null;
        }
    }
}
