/*
 * Applies the window flags supplied by AppOverLockScreenFeature to a window and later puts those
 * flag bits back as they were. onTransformWindow copies the window's current attributes into the
 * params object it is given, then adds the feature's flags. onRestoreWindow takes those saved
 * params back and resets only the bits in the feature's mask. Resize events are ignored, and a
 * null window or null saved params only logs a warning.
 */
package com.bosch.myspin.serversdk;

import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.MainThread;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Window transformation that adds the flags of the {@link AppOverLockScreenFeature} to a window
 * and restores the backed up flags afterwards.
 */
@MainThread
final class OverLockWindowTransformation implements TransformationHandler.WindowTransformation {
    /**
     * Define log tag
     */
    private static final Logger.LogComponent logComponent = Logger.LogComponent.SDKMain;
    /**
     * Flags are read from the host on every call, so restore uses whatever mask the host returns
     * at that moment.
     */
    private final AppOverLockScreenFeature host;

    OverLockWindowTransformation(AppOverLockScreenFeature host) {
        this.host = host;
    }

    @Override
    public final void onResize(int displayWidthPx, int displayHeightPx) {
        // nothing to do on resize
    }

    @Override
    public final void onTransformWindow(final Window window, final WindowManager.LayoutParams windowParams) {
        if(null != window){
            Logger.logDebug(logComponent,
                    "OverLockWindowTransformation/onTransformWindow window flags to backup "
                            + window.getAttributes().flags);
            // The backup must be taken before addFlags, or it would record the already-added
            // flags.
            windowParams.copyFrom(window.getAttributes());

            window.addFlags(host.getFlags());

            Logger.logDebug(logComponent,
                    "OverLockWindowTransformation/onTransformWindow transformed window flags "
                            + window.getAttributes().flags);
        } else {
            Logger.logWarning(logComponent,
                    "OverLockWindowTransformation/onTransformWindow(Window: " + window +
                            "LayoutParams: " + windowParams + ")");
        }

    }

    @Override
    public final void onRestoreWindow(final Window window, final WindowManager.LayoutParams oldParams) {
        if(null != window && null != oldParams) {
            final int flagsMask = host.getFlags();
            // Only masked bits change. Example: mask 0x3 and saved flags 0x1 give setFlags(0x1,
            // 0x3), which sets bit 0, clears bit 1 and leaves every other bit as it is now.
            window.setFlags(oldParams.flags & flagsMask, flagsMask);
            Logger.logDebug(logComponent,
                    "OverLockWindowTransformation/onTransformWindow restored window flags "
                            + window.getAttributes().flags);
        } else{
            Logger.logWarning(logComponent,
                    "OverLockWindowTransformation/onRestoreWindow(Window: " + window +
                            "LayoutParams: " + oldParams + ")");
        }
    }
}
