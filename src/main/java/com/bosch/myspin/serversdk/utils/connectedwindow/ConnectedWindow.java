/*
 * Builds and shows a full-screen, portrait-locked window over an activity: a centered hint view
 * under a swipeable overlay, with the screen dimmed while nobody touches it. The constructor
 * prepares the layout parameters, the root layout and both child views, but adds nothing to the
 * window manager. show adds the root layout and schedules dimming on the handler, and dismiss
 * removes the layout and cancels any pending dimming. Touch callbacks from the overlay restore
 * full brightness and reschedule dimming, while a swipe away is passed on to the service client.
 * The showing flag and the single layoutParams object are state shared by show, dismiss,
 * restoreBrightness and applyDimming.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bosch.myspin.serversdk.AppOverLockScreenFeature;
import com.bosch.myspin.serversdk.ConnectedScreenConfiguration;
import com.bosch.myspin.serversdk.Marker;
import com.bosch.myspin.serversdk.resource.ResourceLoader;
import com.bosch.myspin.serversdk.service.client.ServiceClient;
import com.bosch.myspin.serversdk.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Implements the overlay's interaction listener, so swipe and touch results come back to this
 * instance, which configure hands to the overlay.
 */
@MainThread
final class ConnectedWindow implements SwipeableOverlay.InteractionListener {
    private static final Logger.LogComponent logComponent = Logger.LogComponent.UI;
    @NonNull
    private final Marker sdkConnection;
    @NonNull
    private final Handler handler;
    @NonNull
    private final WindowManager windowManager;
    @NonNull
    private final ConnectedScreenConfiguration configuration;
    @NonNull
    private final HiddenHintView hintView;
    @NonNull
    private final RelativeLayout rootLayout;
    @NonNull
    private final WindowManager.LayoutParams layoutParams;
    @NonNull
    private final SwipeableOverlay overlay;
    /**
     * True from a successful addView in show until the next dismiss; it stops the root layout from
     * being added twice and stops brightness updates on a window that is not shown.
     */
    private boolean showing;

    ConnectedWindow(@NonNull final Activity ownerActivity,
                    @Nullable final ConnectedScreenConfiguration msspConfiguration,
                    @Nullable final String overlayText,
                    @NonNull final Marker sdkConnection,
                    @NonNull final AppOverLockScreenFeature appOverLockScreenFeature) {

        this.sdkConnection = sdkConnection;
        // Handler on the creating thread's looper, used to post and cancel the two dimming
        // runnables.
        handler = new Handler();
        windowManager = (WindowManager) ownerActivity.getSystemService(Context.WINDOW_SERVICE);
        // Loaded once per window; it falls back to the default typeface if the font data is absent
        // or cannot be written or parsed.
        final Typeface typeface = loadTypeface(ownerActivity);

        // Without a caller configuration the defaults apply, and they enable the close button,
        // which show requires before it adds anything.
        if (msspConfiguration != null) {
            configuration = msspConfiguration;
        } else {
            configuration = defaultConfiguration();
        }

        final DisplayMetrics displayMetrics = ownerActivity.getResources().getDisplayMetrics();
        // Shorter screen side in pixels, used as the hint view width so it fits in either
        // orientation, e.g. 1080 on a 1080x1920 display.
        int screenSize = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        // 300 dp converted to pixels for the hint view height, e.g. 900 px at a display density of
        // 3.
        int lockHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, displayMetrics);

        int windowSize = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW);
        layoutParams.width = windowSize;
        layoutParams.height = windowSize;
        // Not focusable, so key input stays with the window below; the screen is kept on and the
        // status bar hidden while this window is shown.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Flags from the lock-screen feature are ORed in on top of the three above rather than
        // replacing them.
        layoutParams.flags = layoutParams.flags | appOverLockScreenFeature.getFlags();
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Setting this to -1 will adapt the brightness state to the system default for the given status.
        // Setting it to zero would lead to a dim screen by default.

        layoutParams.screenBrightness = -1;
        layoutParams.buttonBrightness = -1;
        // Jump-cut makes rotation changes switch instantly instead of animating.
        layoutParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        // layoutInDisplayCutoutMode exists only from API 28, hence the version check; short-edges
        // mode lets the window extend into a display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LayoutParamsHelper.setLayoutInDisplayCutoutMode(layoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }

        rootLayout = new RelativeLayout(ownerActivity);
        rootLayout.setBackgroundColor(configuration.getBackgroundColor());

        hintView = new HiddenHintView(ownerActivity);
        // The hint view is centered in the root layout at shorter side by 300 dp; its own rotation
        // and translation later move it towards a screen edge.
        RelativeLayout.LayoutParams hiddenHintParams =
                new RelativeLayout.LayoutParams(screenSize, lockHeightPx);
        hiddenHintParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        hintView.setLayoutParams(hiddenHintParams);
        hintView.showHint(configuration, typeface);

        // The overlay fills the root layout and is added after the hint view in
        // updateLayoutForOrientation, so it draws on top of it.
        overlay = new SwipeableOverlay(ownerActivity);
        overlay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Passing this as the listener routes swipe and touch results to the onSwiped and onTouch
        // methods below.
        overlay.configure(configuration, overlayText, this, typeface);
    }

    @NonNull
    private static ConnectedScreenConfiguration defaultConfiguration() {
        return new ConnectedScreenConfiguration.Builder()
                .enablePhoneMode()
                .showCloseButton()
                .hideStatusBar()
                .disableDisconnect()
                .setBackgroundColor(ConnectedScreenConfiguration.defaultColor)
                .build();
    }

    /**
     * Does nothing but log unless the configuration enables the close button. The view is added
     * once, guarded by showing, but every call restarts the overlay animation loop and queues a
     * dimming runnable. With animated false, dimRunnable is posted at once and passes true to
     * fadeOut; with animated true, delayedDimRunnable runs after 15 seconds and passes false.
     */
    final void show(boolean animated) {
        Logger.logDebug(logComponent, "MySpinConnectedWindow/show");
        if (configuration.isShowCloseButton()) {
            Logger.logDebug(logComponent, "MySpinConnectedWindow/show [isShowing=" + showing + "]");
            if (!showing) {
                // Children are attached and rotated for the current display rotation before the
                // root layout is added.
                updateLayoutForOrientation();
                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                windowManager.addView(rootLayout, layoutParams);
                showing = true;
            }
            overlay.startAnimationLoop();
            if (!animated) {
                handler.post(dimRunnable);
            } else {
                // 15_000 ms is 15 seconds; a touch before then cancels this in restoreBrightness.
                handler.postDelayed(delayedDimRunnable, 15_000);
            }
        } else {
            Logger.logDebug(logComponent, "MySpinConnectedWindow/show, connected window is disabled, will not show it");
        }
    }

    /**
     * Acts only when the window is marked showing and still attached: it cancels both dimming
     * runnables, stops the overlay animation and removes the root layout synchronously. Failures
     * are logged, not thrown, and showing is cleared in finally, so a later show can add the view
     * again even after a failed removal.
     */
    final void dismiss() {
        Logger.logDebug(logComponent, "MySpinConnectedWindow/dismiss [isShowing=" + showing + "]");
        try {
            if (showing && rootLayout.isAttachedToWindow()) {
                handler.removeCallbacks(delayedDimRunnable);
                handler.removeCallbacks(dimRunnable);
                overlay.stopAnimationLoop();
                try {
                    windowManager.removeViewImmediate(rootLayout);
                } catch (IllegalArgumentException e) {
                    Logger.logError(logComponent,
                            "MySpinConnectedWindow/Connected Windows is not showing, can't dismiss it.", e);
                }
            }
        } catch (Exception e) {
            Logger.logError(logComponent,
                    "MySpinConnectedWindow/Tried to remove window: " + rootLayout + " but is not attached!", e);
        } finally {
            showing = false;
        }
    }

    final boolean isShowing() {
        return showing;
    }

    /**
     * Passes a finished swipe-away to the connection, which must be a ServiceClient for this cast
     * to succeed.
     */
    public final void onSwipedAway() {
        ((ServiceClient) sdkConnection).onConnectedWindowSwipedAway();
    }

    /**
     * After the overlay returns to its locked position, dimming is scheduled again 15 seconds
     * later.
     */
    public final void onSwipedBack() {
        handler.postDelayed(delayedDimRunnable, 15_000);
    }

    /**
     * A touch cancels pending dimming and brings the screen back to full brightness.
     */
    public final void onTouchedDown() {
        restoreBrightness();
    }

    /**
     * Releasing a touch returns the overlay to the locked position and restores brightness.
     */
    public final void onTouchReleased() {
        overlay.swipeBackToLockedMode();
        restoreBrightness();
    }

    /**
     * Rebuilds the children in a fixed order, hint view first and overlay second, so the overlay
     * stays on top; each view recomputes its rotation before it is reattached. show calls this
     * before adding the window, and the manager calls it on configuration changes.
     */
    final void updateLayoutForOrientation() {
        Logger.logDebug(logComponent, "MySpinConnectedWindow/updateLayoutForOrientation");
        rootLayout.removeAllViews();
        overlay.updateOrientation();
        hintView.updateOrientation();
        rootLayout.addView(hintView);
        rootLayout.addView(overlay);
    }

    /**
     * Updates the overlay subtitle of a live window; the manager calls it for every window when
     * the hint text changes.
     */
    final void setOverlayText(String text) {
        overlay.setSubtitle(text);
    }

    /**
     * Cancels both dimming runnables. If the window is attached and currently dimmed, it sets both
     * brightness values back to -1 (system default), pushes the params to the window manager and
     * fades the overlay in. Because it compares against -1, only the first call after a dim
     * updates the window.
     */
    private void restoreBrightness() {
        handler.removeCallbacks(delayedDimRunnable);
        handler.removeCallbacks(dimRunnable);
        if (showing && rootLayout.isAttachedToWindow() && layoutParams.screenBrightness != -1) {
            layoutParams.screenBrightness = -1;
            layoutParams.buttonBrightness = -1;
            windowManager.updateViewLayout(rootLayout, layoutParams);
            overlay.fadeIn();
        }
    }

    /**
     * Dims to 0.1 only when the window is attached and not already at 0.1, then pushes the params
     * and fades the overlay out, passing animated on to the overlay.
     */
    static void applyDimming(ConnectedWindow window, boolean animated) {
        if (window.showing && window.rootLayout.isAttachedToWindow() && window.layoutParams.screenBrightness != 0.1f) {
            window.layoutParams.screenBrightness = 0.1f;
            window.layoutParams.buttonBrightness = 0.1f;
            window.windowManager.updateViewLayout(window.rootLayout, window.layoutParams);
            window.overlay.fadeOut(animated);
        }
    }

    /**
     * Posted with a 15-second delay by show(true) and onSwipedBack; calls fadeOut with false.
     */
    private final Runnable delayedDimRunnable = new Runnable() {
        @Override
        public final void run() {
            applyDimming(ConnectedWindow.this, false);
        }
    };

    /**
     * Posted with no delay by show(false); calls fadeOut with true.
     */
    private final Runnable dimRunnable = new Runnable() {
        @Override
        public final void run() {
            applyDimming(ConnectedWindow.this, true);
        }
    };

    /**
     * Writes the font bytes from the resource loader to a cache file, since createFromFile needs a
     * path, and deletes that file in finally whether or not loading worked. Returns
     * Typeface.DEFAULT when the loader returns null or when writing or parsing fails; IO failures
     * are logged with the exception and runtime failures with its text.
     */
    @NonNull
    private static Typeface loadTypeface(@NonNull Context context) {
        Typeface typeface = Typeface.DEFAULT;
        File tempPath = new File(context.getCacheDir() + "/" + "connectedWindow.ttf");
        try (OutputStream outputStream = new FileOutputStream(tempPath)) {
            ResourceLoader resourceLoader = ResourceLoader.getInstance(context.getResources());
            byte[] fontData = resourceLoader.getTypeFace(0);
            if (fontData != null) {
                outputStream.write(fontData);
                typeface = Typeface.createFromFile(tempPath);
            }
        } catch (IOException e) {
            Logger.logError(logComponent, "MySpinConnectedWindow/can't load typeface", e);
        } catch (RuntimeException e) {
            Logger.logError(logComponent, "MySpinConnectedWindow/can't load typeface: " + e);
        } finally {
            if (!tempPath.delete()) {
                Logger.logInfo(logComponent, "MySpinConnectedWindow/can't delete temporal file: ");
            }
        }
        return typeface;
    }
}
