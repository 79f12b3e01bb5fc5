/*
 * Dims app windows after a period without user input and restores them when input or focus
 * returns. The lifecycleCallbacks field handles each created or started activity: it records its
 * window's original brightness, dim amount and flags in dimmedWindows. It also wraps the window's
 * Window.Callback so key, shortcut and touch events and focus changes reach a background
 * DimmerThread. That thread restarts a five-second wait on every signal. When a wait ends without
 * one, it posts a dimming pass over all recorded windows to the main thread. Destroying an
 * activity restores and forgets its window.
 */
package com.solrelio.wrapped.weblink.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WLActivityUtils {
    public enum EAppUpdateStatus
    {
        UNKNOWN,
        FIRST_INSTALL,
        UPDATED,
        NOT_UPDATED
    }

    /**
     * Created when the class loads, which also starts the dimmer thread; the private constructor
     * keeps this the only instance.
     */
    private static final WLActivityUtils instance = new WLActivityUtils();
    /**
     * Carries dimming passes and the delayed dimWindow retries to the main thread, where the
     * window layout changes are made.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DimmerThread dimmerThread;

    private WeakReference focusedWindow = null;
    /**
     * Maps each tracked Window to a DimmedWindow holding its values from before dimming;
     * dimWindow, restoreWindow and undimWindow change it under the outer instance's lock.
     */
    private HashMap dimmedWindows = new HashMap();
    /**
     * When true, dimWindow also sets FLAG_KEEP_SCREEN_ON on windows that lacked it, and
     * restoreWindow clears it again.
     */
    private boolean keepScreenOn = false;

    private WLActivityUtils()
    {
        dimmerThread = new DimmerThread();
        dimmerThread.start();
    }

    /**
     * Idle timer: every input signal restarts a countdown, and a countdown that expires with a
     * window pending triggers dimming.
     */
    private class DimmerThread extends Thread
    {
        WLActivityUtils owner = WLActivityUtils.this;

        /**
         * Guards signaled, timeoutMillis and pendingWindow between the input callbacks and the run
         * loop.
         */
        private Object lock = new Object();
        private boolean signaled;
        /**
         * Wait length for the next loop: 5000 after a signal, -1 after a timeout, 0 at start; zero
         * or less means waiting until signaled.
         */
        private long timeoutMillis;
        private Window pendingWindow;
        /**
         * When true, applyDimming writes back original values instead of dimming.
         */
        private boolean dimmed;

        /**
         * Walks every tracked window: with undimWindow or dimmed set it writes back the stored
         * brightness and dim amount, otherwise it sets brightness 0.1 and a full dim amount.
         */
        private synchronized void applyDimming(boolean undimWindow)
        {
            Iterator it = owner.dimmedWindows.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry pair = (Map.Entry)it.next();

                WindowManager.LayoutParams params = (WindowManager.LayoutParams)((Window)pair.getKey()).getDecorView().getLayoutParams();
                if (dimmed || undimWindow)
                {
                    params.screenBrightness = ((DimmedWindow)pair.getValue()).brightness;
                    params.dimAmount = ((DimmedWindow)pair.getValue()).dimAmount;
                }
                else
                {
                    params.screenBrightness = 0.1f;
                    params.dimAmount = 1f;
                }

                // A failed layout update is logged, and the loop goes on with the remaining
                // windows.
                try
                {
                    ((Window)pair.getKey()).getWindowManager().updateViewLayout(
                            ((Window)pair.getKey()).getDecorView(), params);
                }
                catch (Exception ex)
                {
                    MCSLogger.logError("WLActivityUtils", "addDimWindow", ex);
                }
            }
        }

        public void setFocusedWindow(Window pendingWindow) {
            synchronized (this.lock) {
                // Switching to a different window, or to null, first restores every tracked window
                // so the change is visible at once.
                if (this.pendingWindow != pendingWindow)
                    applyDimming(true);

                this.pendingWindow = pendingWindow;
                this.signaled = true;
                // Each signal restarts the five-second countdown; e.g. input at 0 s and again at 3
                // s dims at about 8 s if nothing follows.
                this.timeoutMillis = 5000L;
                this.lock.notify();
            }
        }

        public boolean isActive() {
            // True while a window is waiting out its countdown; dimWindow then leaves new windows
            // at normal brightness.
            return (dimmed || pendingWindow != null);
        }

        public void run()
        {
            try
            {
                // Keeps the last signaled window across timeouts
                Window pendingWindow = null;
                // Ends only through interruption, either via the flag check or via the
                // InterruptedException thrown by wait.
                while (!isInterrupted())
                {
                    boolean isSignaled;
                    synchronized (this.lock) {
                        // Cleared before waiting, so after wait returns it shows whether
                        // setFocusedWindow ran in between.
                        this.signaled = false;
                        long timeout = this.timeoutMillis;

                        if (timeout > 0L) {
                            this.lock.wait(timeout);
                        }
                        else
                        {
                            // Initial state and after each timeout: sleep until the next input
                            // signal.
                            this.lock.wait();
                        }
                        isSignaled = this.signaled;

                        if (isSignaled) {
                            // A signal only takes the new window and loops, so the wait restarts
                            // with the fresh timeout.
                            pendingWindow = this.pendingWindow;
                        }
                        else
                        {
                            // Timeout without input: the next wait is unbounded and the pending
                            // window is cleared, so isActive turns false unless dimmed is set.
                            this.timeoutMillis = -1L;
                            this.pendingWindow = null;
                        }
                    }
                    // Dimming is posted only if the last signal named a window;
                    // setFocusedWindow(null) on focus loss therefore lets the timer expire without
                    // dimming.
                    if ((!isSignaled) && (pendingWindow != null)) {
                        owner.mainHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                applyDimming(false);
                            }
                        });
                    }
                }
            } catch (InterruptedException localInterruptedException) {
            }
        }
    }

    /**
     * Snapshot of a window's brightness, dim amount and flags taken before it was first dimmed,
     * used to undo the change.
     */
    static class DimmedWindow
    {
        final Window window;
        final float brightness;
        final float dimAmount;
        final int flags;

        public DimmedWindow(Window window, float brightness, float dimAmount, int flags)
        {
            this.window = window;
            this.brightness = brightness;
            this.dimAmount = dimAmount;
            this.flags = flags;
        }
    }

    private synchronized void dimWindow(final Window window)
    {
        // Tracked windows are skipped, so a second call, as from onActivityStarted after
        // onActivityCreated, cannot record dimmed values as the originals.
        if (!this.dimmedWindows.containsKey(window))
        {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams)window.getDecorView().getLayoutParams();
            // Params are null until the decor view is attached; the else branch retries every 100
            // ms until they exist.
            if (null != params)
            {
                // Originals are captured before params are modified below.
                DimmedWindow dimmed = new DimmedWindow(window, params.screenBrightness, params.dimAmount, params.flags);

                // A window created while the timer is running stays at normal brightness;
                // otherwise it starts dimmed.
                if(!dimmerThread.isActive())
                {
                    params.screenBrightness = 0.1f;
                    params.dimAmount = 1f;
                }

                try
                {
                    window.getWindowManager().updateViewLayout(
                            window.getDecorView(), params);
                }
                catch (Exception ex)
                {
                    MCSLogger.logError("WLActivityUtils", "addDimWindow", ex);
                }

                // The flag test uses the window's original flags, so a window that already kept
                // the screen on is left alone.
                if ((keepScreenOn) && ((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0))
                {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                this.dimmedWindows.put(window, dimmed);
            }
            else
            {
                this.mainHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        dimWindow(window);
                    }
                }, 100L);
            }
        }
    }

    private synchronized void restoreWindow(Window window)
    {
        // Removing the entry stops later dimming passes from touching this window.
        DimmedWindow dimmed = (DimmedWindow)this.dimmedWindows.remove(window);
        if (null != dimmed)
        {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams)window.getDecorView().getLayoutParams();
            params.screenBrightness = dimmed.brightness;
            params.dimAmount = dimmed.dimAmount;
            try
            {
                window.getWindowManager().updateViewLayout(
                        window.getDecorView(), params);
            }
            catch (Exception ex)
            {
                MCSLogger.logError("WLActivityUtils", "addDimWindow", ex);
            }
            // Clears keep-screen-on only when the window did not have it originally, undoing what
            // dimWindow added.
            if ((dimmed.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0)
            {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    private synchronized void undimWindow(Window window)
    {
        // Unlike restoreWindow, the entry stays, so the next dimming pass can dim this window
        // again.
        DimmedWindow dimmed = (DimmedWindow)this.dimmedWindows.get(window);
        if (null != dimmed)
        {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams)window.getDecorView().getLayoutParams();
            params.screenBrightness = dimmed.brightness;
            params.dimAmount = dimmed.dimAmount;
            try
            {
                window.getWindowManager().updateViewLayout(
                        window.getDecorView(), params);
            }
            catch (Exception ex)
            {
                MCSLogger.logError("WLActivityUtils", "addDimWindow", ex);
            }
        }
    }


    /**
     * Dims a window when its activity is created or started and restores it when the activity is
     * destroyed; pause, resume, save and stop do nothing.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks()
    {
        public void onActivityCreated(final Activity activity, Bundle savedInstanceState)
        {
            String activityName = activity.getLocalClassName();

            final Window window = activity.getWindow();

            dimWindow(window);

            // Every callback below delegates to the window's previous callback, so the activity
            // keeps its normal event handling and the wrapper only adds timer signals.
            Window.Callback originalCallback = window.getCallback();
            window.setCallback(new Window.Callback()
            {
                public boolean dispatchKeyEvent(KeyEvent event)
                {
                    // Events whose source and device id are both zero do not restart the timer;
                    // the others do.
                    if ((dimmerThread != null)
                            && ((event.getSource() != 0)
                            || (event.getDeviceId() != 0)))
                    {
                        dimmerThread.setFocusedWindow(window);
                    }

                    return originalCallback.dispatchKeyEvent(event);
                }

                public boolean dispatchGenericMotionEvent(MotionEvent event)
                {
                    return originalCallback.dispatchGenericMotionEvent(event);
                }

                public boolean dispatchKeyShortcutEvent(KeyEvent event)
                {
                    if ((dimmerThread != null) &&
                            ((event.getSource() != 0) || (event.getDeviceId() != 0)))
                    {
                        dimmerThread.setFocusedWindow(window);
                    }

                    return originalCallback.dispatchKeyShortcutEvent(event);
                }

                public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
                {
                    return originalCallback.dispatchPopulateAccessibilityEvent(event);
                }

                public boolean dispatchTouchEvent(MotionEvent event)
                {
                    if ((dimmerThread != null) &&
                            ((event.getSource() != 0) || (event.getDeviceId() != 0)))
                    {
                        dimmerThread.setFocusedWindow(window);
                    }

                    return originalCallback.dispatchTouchEvent(event);
                }

                public boolean dispatchTrackballEvent(MotionEvent event)
                {
                    return originalCallback.dispatchTrackballEvent(event);
                }

                public void onActionModeFinished(ActionMode mode)
                {
                    originalCallback.onActionModeFinished(mode);
                }

                public void onActionModeStarted(ActionMode mode)
                {
                    originalCallback.onActionModeStarted(mode);
                }

                public void onAttachedToWindow()
                {
                    originalCallback.onAttachedToWindow();
                }

                public void onContentChanged()
                {
                    originalCallback.onContentChanged();
                }

                public boolean onCreatePanelMenu(int featureId, Menu menu)
                {
                    return originalCallback.onCreatePanelMenu(featureId, menu);
                }

                public View onCreatePanelView(int featureId)
                {
                    return originalCallback.onCreatePanelView(featureId);
                }

                public void onDetachedFromWindow()
                {
                    originalCallback.onDetachedFromWindow();
                }

                public boolean onMenuItemSelected(int featureId, MenuItem item)
                {
                    return originalCallback.onMenuItemSelected(featureId, item);
                }

                public boolean onMenuOpened(int featureId, Menu menu)
                {
                    return originalCallback.onMenuOpened(featureId, menu);
                }

                public void onPanelClosed(int featureId, Menu menu)
                {
                    originalCallback.onPanelClosed(featureId, menu);
                }

                public boolean onPreparePanel(int featureId, View v, Menu menu)
                {
                    return originalCallback.onPreparePanel(featureId, v, menu);
                }

                public boolean onSearchRequested()
                {
                    return originalCallback.onSearchRequested();
                }

                public void onWindowAttributesChanged(WindowManager.LayoutParams attrs)
                {
                    originalCallback.onWindowAttributesChanged(attrs);
                }

                public void onWindowFocusChanged(boolean hasFocus)
                {
                    // Gaining focus starts the countdown for this window; losing it clears the
                    // pending window and restores this window's original look.
                    if (hasFocus)
                    {
                        dimmerThread.setFocusedWindow(window);
                    }
                    else
                    {
                        dimmerThread.setFocusedWindow(null);
                        undimWindow(window);
                    }
                    originalCallback.onWindowFocusChanged(hasFocus);
                }

                public ActionMode onWindowStartingActionMode(ActionMode.Callback callback)
                {
                    return originalCallback.onWindowStartingActionMode(callback);
                }

                public boolean onSearchRequested(SearchEvent event)
                {
                    return originalCallback.onSearchRequested(event);
                }

                public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type)
                {
                    return originalCallback.onWindowStartingActionMode(callback, type);
                }
            });
        }

        public void onActivityDestroyed(Activity activity)
        {
            // Restores the window's saved values and stops tracking it.
            restoreWindow(activity.getWindow());
        }

        public void onActivityStarted(Activity activity)
        {
            // Has no effect on a window already tracked since onActivityCreated.
            dimWindow(activity.getWindow());
        }

        public void onActivityPaused(Activity arg0) {
        }

        public void onActivityResumed(Activity arg0) {
        }

        public void onActivitySaveInstanceState(Activity arg0, Bundle arg1)
        {
        }

        public void onActivityStopped(Activity arg0)
        {
        }
    };
}
