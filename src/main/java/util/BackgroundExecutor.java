package util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import hr.zalritro.arthur.common.AppClass;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread (execute) or on it (post), and keeps the device awake while any
 * client holds it: a client is a key given to acquire or register and taken back by release or
 * unregister.
 */
public abstract class BackgroundExecutor {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static Handler mainHandler;
    private static final Set<Integer> clients = new HashSet<>();
    private static PowerManager.WakeLock wakeLock;

    public static void execute(Runnable task) {
        worker.execute(task);
    }

    public static synchronized void post(Runnable task) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(task);
    }

    public static synchronized void acquire(int client) {
        if (clients.add(client) && clients.size() == 1) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) AppClass.getInstance().getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "arthur:clients");
            }
            wakeLock.acquire();
        }
    }

    public static synchronized void release(int client) {
        if (clients.remove(client) && clients.isEmpty() && wakeLock != null) {
            wakeLock.release();
        }
    }

    public static void register(int client) {
        acquire(client);
    }

    public static void unregister(int client) {
        release(client);
    }
}
