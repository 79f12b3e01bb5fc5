/*
 * Drives a main-thread frame loop with two modes, chosen by whether any FrameListener is
 * registered. With listeners, each tick processes native input, reschedules itself at
 * frameIntervalMs and then calls every listener. Without them, a slower tick about once a second
 * runs the native background frame. Both modes first drain requests queued through enqueue, from
 * any thread, into Natives.processRequest and send non-null replies through ApiRequestHandler.
 * Thermal callbacks and setTargetFps adjust the interval, and negative native results end the loop
 * through releaseResources.
 */
package hr.zalritro.arthur.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import hr.zalritro.arthur.common.utils.EventBus;
import app.location.FrameRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FrameScheduler {
    /**
     * The queue is static and lock-free, so enqueue and clearRequests work from any thread even
     * before an instance exists.
     */
    private static final ConcurrentLinkedQueue pendingRequests = new ConcurrentLinkedQueue();
    /**
     * Returns null until getInstance has created the singleton.
     */
    public static FrameScheduler peekInstance() {
        return instance;
    }
    private static class QueuedRequest {
        public final int callbackId;
        public final String argument;
        public final String payload;

        public QueuedRequest(int callbackId, String argument, String payload) {
            this.callbackId = callbackId;
            // Null strings become empty, so processRequest is always passed non-null text.
            this.argument = argument != null ? argument : "";
            this.payload = payload != null ? payload : "";
        }
    }
    public static void enqueue(int callbackId, String str, String str2) {
        pendingRequests.add(new QueuedRequest(callbackId, str, str2));
    }

    private static FrameScheduler instance = null;
    public interface FrameListener {
        void onFrame();
    }

    private final List listeners = new ArrayList();
    private final FrameRenderer renderer;
    private final android.os.Handler handler;
    final Runnable frameRunnable;
    /**
     * Number of frames after native initialization whose listener callbacks and intro check are
     * skipped.
     */
    private int warmupFrames = 9;
    /**
     * Current tick delay; 16 ms is about 60 frames per second.
     */
    private long frameIntervalMs = 16;

    /**
     * Unthrottled delay set by setTargetFps; thermal throttling never goes below this floor.
     */
    private long baseFrameMs = frameIntervalMs;

    private Object thermalListener;

    /**
     * Ensures the intro-finished event 0 is dispatched only once.
     */
    private boolean introNotified;

    private void notifyIntroFinished() {
        if (introNotified) return;
        if (!Natives.introFinished()) return;
        EventBus.getInstance().dispatch(0, Boolean.TRUE);
        introNotified = true;
    }

    /**
     * Empties the queue completely on every tick, in both modes.
     */
    private void drainRequests() {
        while (true) {
            QueuedRequest r = (QueuedRequest) pendingRequests.poll();
            if (r == null) break;
            String response = Natives.processRequest(r.argument, r.payload, r.callbackId);
            if (response == null) continue;
            ApiRequestHandler.sendResponse(r.callbackId, response);
        }
    }

    public static void clearRequests() {
        pendingRequests.clear();
    }

    private FrameScheduler() {
        frameRunnable = () -> onScheduledTick();

        renderer = new FrameRenderer(AppClass.getInstance());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later, createAsync gives a handler whose messages are not held back by
            // synchronization barriers.
            handler = android.os.Handler.createAsync(Looper.getMainLooper());
        } else {
            handler = new android.os.Handler(Looper.getMainLooper());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager pm = AppClass.getInstance().getSystemService(PowerManager.class);
            PowerManager.OnThermalStatusChangedListener l = status -> onThermalStatusChanged(status);
            pm.addThermalStatusListener(l);
            thermalListener = l;
        }
    }

    /**
     * Creates the singleton lazily; the constructor builds the renderer and registers the thermal
     * listener.
     */
    public static FrameScheduler getInstance() {
        if (instance == null) {
            instance = new FrameScheduler();
        }
        return instance;
    }

    /**
     * The listener count is checked again on every tick, so adding or removing listeners switches
     * the mode on the next tick.
     */
    private void onScheduledTick() {
        if (hasNoListeners()) {
            renderTimedFrame();
        } else {
            renderFrame();
        }
    }

    // Each thermal status step lengthens the frame interval by 16 ms, capped at 66 ms.
    private void onThermalStatusChanged(int status) {
        // With a 16 ms base, THERMAL_STATUS_MODERATE (2) gives 32 ms, about 31 fps. SHUTDOWN (6)
        // gives 96, which is capped to 66. NONE gives 0, so the base applies.
        long slower = ((status - PowerManager.THERMAL_STATUS_NONE) * 16);
        long newFrameDuration = Math.max(baseFrameMs, Math.min(1000 / 15, slower));

        // Only a real change is logged and applied; an equal value leaves the interval as it is.
        if (frameIntervalMs < newFrameDuration) {
            DiagnosticLog.warn("Device is overheating, dropping frame rate to " + 1000 / newFrameDuration);
            frameIntervalMs = newFrameDuration;
        } else if (frameIntervalMs > newFrameDuration) {
            DiagnosticLog.warn("Device is back to normal temperature, rising frame rate to " + 1000 / newFrameDuration);
            frameIntervalMs = newFrameDuration;
        }
    }

    private void renderOneFrame() {
        renderer.activate();
        renderer.refresh();
    }

    private void stopRendering() {
        renderer.refresh();
        // Leaves native background mode and schedules an immediate foreground tick.
        Natives.background(false);
        scheduleNextFrame(0);
    }

    private void renderInBackground() {
        // A result of -1 shuts the loop down. A result of 1 with no listeners reactivates the
        // renderer before the first timed frame.
        int backgroundResult = Natives.background(true);

        if (backgroundResult == -1) {
            releaseResources();
            return;
        }

        if (backgroundResult == 1 && hasNoListeners()) {
            renderer.activate();
        }

        if (hasNoListeners()) {
            renderTimedFrame();
        } else {
            handler.post(frameRunnable);
        }
    }

    private void renderTimedFrame() {
        if (renderer.isActive()) renderer.deactivate();

        long startMs = SystemClock.uptimeMillis();
        drainRequests();
        // A negative background frame result reactivates the renderer.
        if (Natives.backgroundFrame() < 0) {
            renderer.activate();
        }
        notifyIntroFinished();

        long timeMs = SystemClock.uptimeMillis();
        long workMs = timeMs - startMs;
        // Subtracting the work time keeps ticks about one second apart; for example, 40 ms of work
        // posts the next tick 960 ms later.
        long ms = 1000 - workMs;

        handler.postDelayed(frameRunnable, ms);
    }

    private void renderFrame() {
        renderer.deactivate();
        drainRequests();
        int result = Natives.processInputs();

        // Any negative result ends the loop without scheduling another tick; -2 also sets a wake
        // alarm first.
        if (result < 0) {
            if (result == -2) {
                scheduleWakeAlarm();
            }
            releaseResources();
            return;
        }

        // Result 3 dispatches event 1 and returns without scheduling another tick, which stops the
        // loop without calling releaseResources.
        if (result == 3) {
            EventBus.getInstance().dispatch(1, Boolean.TRUE);
            return;
        }

        // The next tick is scheduled before the warmup check, so skipped warmup frames still keep
        // the loop running.
        scheduleNextFrame(frameIntervalMs);

        // Counting starts only once Natives.initialized is true. The first 9 such frames skip
        // listeners, and the tenth reaches them.
        if (warmupFrames > 0 && Natives.initialized()) {
            warmupFrames--;
            return;
        }

        notifyIntroFinished();

        final ArrayList currentListeners;
        synchronized (this) {
            // A snapshot copied under the lock lets listeners add or remove listeners from onFrame
            // without changing the list being iterated.
            currentListeners = new ArrayList(listeners);
        }

        for (FrameListener listener : (ArrayList<FrameListener>) currentListeners) {
            listener.onFrame();
        }
    }

    private void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    private void scheduleWakeAlarm() {
        AlarmManager alarmManager = (AlarmManager) AppClass.getInstance().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        Intent intent = AppClass.getInstance().getLaunchIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(AppClass.getInstance(), 0, intent, AppClass.immutableFlag());

        // 60 * 1000 / 60 evaluates to 1000, so the alarm fires one second later in wall-clock time
        // and opens the launch intent.
        long triggerTime = System.currentTimeMillis() + 60 * 1000 / 60;
        alarmManager.set(AlarmManager.RTC, triggerTime, pendingIntent);
    }

    public void setTargetFps(double fps) {
        // Clamps the interval to 16..66 ms, from 1000/60 and 600000/9000 in integer division. For
        // example, 30 fps gives 33 ms, 120 fps gives 8 raised to 16, and 10 fps gives 100 lowered
        // to 66. Both fields are reset, so the thermal re-check below must reapply any slowdown.
        frameIntervalMs = baseFrameMs = Math.max(1000 / 60, Math.min(600000 / 9000, 1000 / Math.round(fps)));

        // Reapplies the current thermal status against the new base.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && thermalListener != null) {
            PowerManager pm = AppClass.getInstance().getSystemService(PowerManager.class);
            ((PowerManager.OnThermalStatusChangedListener)thermalListener).onThermalStatusChanged(pm.getCurrentThermalStatus());
        }
    }

    public synchronized void addListener(FrameListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Registering a listener leaves background mode and starts foreground ticks on the main
        // thread.
        runOnMainThread(this::stopRendering);
    }

    public synchronized void removeListener(FrameListener listener) {
        listeners.remove(listener);
        // Drops every pending tick, then picks the next mode from the remaining listeners.
        handler.removeCallbacksAndMessages(null);
        runOnMainThread(hasNoListeners() ? this::renderInBackground : this::stopRendering);
    }

    /**
     * Stops ticking without scheduling another tick; the renderer is activated and native code is
     * put in background mode.
     */
    public synchronized void clearListeners() {
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        renderer.activate();
        Natives.background(true);
    }

    public void scheduleNextFrame(long intervalMs) {
        // Clearing first keeps at most one tick pending on the handler.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(frameRunnable, intervalMs);
    }

    void releaseResources() {
        EventBus.getInstance().dispatch(1, Boolean.TRUE);
        AppClass.getInstance().shutdown();

        // Clearing the field after unregistering makes a repeated call skip this step.
        if (thermalListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager pm = AppClass.getInstance().getSystemService(PowerManager.class);
            pm.removeThermalStatusListener((PowerManager.OnThermalStatusChangedListener) thermalListener);
            thermalListener = null;
        }
    }

    public boolean isRendererRunning() {
        return renderer.isActive();
    }

    public synchronized boolean hasNoListeners() {
        return listeners.size() == 0;
    }

    public synchronized boolean hasListener(FrameListener listener) {
        return listeners.contains(listener);
    }

    public void ensureRunning() {
        // Acts only while the renderer is active, performing one activate and refresh on the main
        // thread.
        if (!renderer.isActive()) return;
        runOnMainThread(this::renderOneFrame);
    }
}
