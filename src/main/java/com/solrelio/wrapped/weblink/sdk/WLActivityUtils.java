/*
 * Static hooks that activities call from their lifecycle and touch methods to take part in WEBLINK
 * mirroring. Behaviour depends on WEBLINK's mode: in mode 3, the off-screen mode, activities get a
 * stored theme, lose their transition animations and have their windows moved to 4000,4000 and
 * resized to WLOffscreenMode's scaled size. In mode 1 only creation is reported. Attach and detach
 * register and unregister the decor view with WLMirrorMode and ask WLTreeViewObserver for an
 * update. Window moves that cannot run yet are retried through a shared main-thread Handler.
 */
package com.solrelio.wrapped.weblink.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

public final class WLActivityUtils {
    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that first
     * loads this class.
     */
    private static final Handler handler = new Handler();
    /**
     * Caps repositioning warnings at three for the whole process; it is never reset.
     */
    private static int errorCount = 0;
    /**
     * Theme applied to off-screen activities that do not supply their own; updated whenever an
     * IWLOffscreenActivity reports one.
     */
    private static int offscreenTheme = 0;

    /**
     * Works on a copy of the configuration so the live object is only changed through
     * updateConfiguration.
     */
    public static void resetFontScale(Context context)
    {
        Configuration cfg = new Configuration(context.getResources().getConfiguration());
        cfg.fontScale = 1;
        DisplayMetrics metrics =  context.getResources().getDisplayMetrics();
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        window.getDefaultDisplay().getMetrics(metrics);
        // With fontScale 1, scaledDensity equals density, so sp sizes render like dp and ignore
        // the system font-size setting.
        metrics.scaledDensity = cfg.fontScale * metrics.density;
        context.getResources().updateConfiguration(cfg, metrics);
    }

    public static int getOffscreenTheme() {
        return offscreenTheme;
    }

    /**
     * Width and height of -1 make repositionWindow use the scaled off-screen size; the decor view
     * is registered as a root view in every mode.
     */
    public static void processOnAttachedToWindow(final Activity activity) {
        MCSLogger.logInfo("WLActivityUtils", "processOnAttachedToWindow:" + activity); //$NON-NLS-1$
        if (activity != null) {
            View view = activity.getWindow().getDecorView();
            // mode 3 is the off-screen mode
            if (WEBLINK.getInstance().getMode() == 3) {
                repositionWindow(activity, -1, -1, 4000, 4000);
                WLMirrorMode.getInstance().attachOffscreenView(view);
            }

            WLMirrorMode.getInstance().addRootView(view);

            WLTreeViewObserver.getInstance().requestUpdate(0);
        }
    }

    public static void processOnCreate(Activity activity) {
        MCSLogger.logInfo("WLActivityUtils", "processOnCreate:" + activity); //$NON-NLS-1$

        if (WEBLINK.getInstance().getMode() == 3) {
            int theme = getOffscreenTheme();
            // An activity that supplies its own theme also makes it the default stored for later
            // activities that do not.
            if (activity instanceof IWLOffscreenActivity) {
                IWLOffscreenActivity origin = (IWLOffscreenActivity) activity;
                theme = origin.getOffscreenTheme();
                setOffscreenTheme(theme);
            }
            else {
                MCSLogger.logFormatted(MCSLogger.ELogType.eError, "WLActivityUtils", "processOnCreate: not offscreen activity.");
            }
            // The theme is set in every mode-3 path, falling back to the stored default when the
            // activity gives none.
            activity.setTheme(theme);
            WLMirrorMode.getInstance().onOffscreenActivityCreated(activity);
        }
        else if (WEBLINK.getInstance().getMode() == 1) {
            WLMirrorMode.getInstance().onActivityCreated(activity);
        }
    }

    public static void processOnDestroy(Activity activity) {
        MCSLogger.logInfo("WLActivityUtils", "processOnDestroy:" + activity); //$NON-NLS-1$
    }

    /**
     * Unlike attach, this runs in every mode; WLMirrorMode is told to detach the off-screen view
     * even if it was never attached.
     */
    public static void processOnDetachedFromWindow(Activity activity) {
        MCSLogger.logInfo("WLActivityUtils", "processOnDetachedFromWindow:" + activity); //$NON-NLS-1$

        if (activity != null) {
            View view = activity.getWindow().getDecorView();
            WLMirrorMode.getInstance().detachOffscreenView(view);

            WLMirrorMode.getInstance().removeRootView(view);

            WLTreeViewObserver.getInstance().requestUpdate(0);
        }
    }

    public static void processOnPause(Activity activity) {
        MCSLogger.logInfo("WLActivityUtils", "processOnPause:" + activity); //$NON-NLS-1$

    }

    public static void processOnResume(final Activity activity) {
        MCSLogger.logInfo("WLActivityUtils", "processOnResume:" + activity); //$NON-NLS-1$

        if (WEBLINK.getInstance().getMode() == 3) {
            activity.overridePendingTransition(0, 0);

            // Posting runs the move after the current message, once resume has finished.
            handler.post(new Runnable() {
                public void run() {
                    repositionWindow(activity, -1, -1, 4000, 4000);
                }
            });
        }
    }

    public static void processOnStart(Activity activity) {
        MCSLogger.logInfo("WLActivityUtils", "processOnStart:" + activity); //$NON-NLS-1$

        if (WEBLINK.getInstance().getMode() == 3) // Only override pending transition when we use
        // off-screen mode.
        {
            activity.overridePendingTransition(0, 0);
        }
    }

    public static void processOnStop(Activity activity) {
        MCSLogger.logInfo("WLActivityUtils", "processOnStop:" + activity); //$NON-NLS-1$

    }

    /**
     * Events with x or y below -400 but both above -40000 go to the mirror view: x -500, y 10 is
     * forwarded and returns true; x -50000 returns false and is left to the activity.
     */
    public static boolean handleTouchEvent(MotionEvent event, Activity activity) {
        float x = event.getX();
        float y = event.getY();

        // If the coordinates are out of range, this means that the event will be
        // passed to the Mirror
        // View
        if ((x < -400 || y < -400) && x > -40000 && y > -40000) {
            WLMirrorMode.getInstance().dispatchMirrorTouchEvent(event);
            return true;
        }

        return false;
    }

    /**
     * Runs only in mode 3. A width or height of zero or less means the scaled off-screen size.
     */
    private static void repositionWindow(final Activity activity, final int width, final int height,
                                         final int x, final int y) {
        if (WEBLINK.getInstance().getMode() == 3) {
            View docorView = activity.getWindow().getDecorView();

            int scaledWidth = WLOffscreenMode.getInstance().getScaledWidth();
            int scaledHeight = WLOffscreenMode.getInstance().getScaledHeight();

            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) docorView
                    .getLayoutParams();

            if (layoutParams != null) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                // The window's own params are copied so they change only through updateViewLayout.
                params.copyFrom(layoutParams);

                // Top-left gravity makes x and y offsets from the screen origin; NO_LIMITS lets
                // the window sit beyond the screen, and NOT_TOUCH_MODAL passes touches outside it
                // to the windows behind.
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                params.x = x;
                params.y = y;
                params.width = width > 0 ? width : scaledWidth;
                params.height = height > 0 ? height : scaledHeight;
                try {
                    activity.getWindowManager().updateViewLayout(docorView, params);
                } catch (Exception e) {
                    // Failures are swallowed; only the first three are logged.
                    if (errorCount < 3) {
                        MCSLogger.logFormatted(MCSLogger.warningLevel, "WLActivityUtils",
                                "Error repositioning window in Off-screen mode");
                        errorCount++;
                    }
                }
            } else
            // The Window Manager may not be initialized yet, so try again in 100ms
            {
                // Without layout params the window is not yet added, so the move is retried every
                // 100 ms until they appear.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        repositionWindow(activity, width, height, x, y);
                    }
                }, 100);
            }
        }
    }

    /**
     * Stored statically, so the value holds for all later off-screen activities.
     */
    public static void setOffscreenTheme(int offscreenTheme) {
        WLActivityUtils.offscreenTheme = offscreenTheme;
    }
}
