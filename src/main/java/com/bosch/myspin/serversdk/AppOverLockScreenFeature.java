/*
 * Turns two boolean launch options into Android window flags and keyguard requests so an activity
 * can show over the lock screen. initialize reads the options from a Bundle into an
 * AppOverLockScreenFlags holder. getFlags, getLastActivity and dismissKeyguard read that holder
 * and throw IllegalStateException until initialize has run. onActivityResumed records the latest
 * activity through a weak reference, and deinitialize clears the initialized state and swaps in a
 * holder with both flags false. The dismissal request itself goes through the static
 * AppOverLockScreenConfigurator, which only acts on Android O and later.
 */
package com.bosch.myspin.serversdk;

import static android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
import static android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
import static android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.bosch.myspin.serversdk.utils.Logger;

import java.lang.ref.WeakReference;

public final class AppOverLockScreenFeature {
    private static final Logger.LogComponent LOG = Logger.LogComponent.AppOverLockScreen;
    /**
     * Weak so a remembered activity can still be garbage collected; it starts empty, so
     * getLastActivity returns null before any resume.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private boolean initialized;
    /**
     * Both flags default to false; deinitialize replaces the whole instance rather than clearing
     * its fields.
     */
    private AppOverLockScreenFlags flags = new AppOverLockScreenFlags();

    final class AppOverLockScreenFlags {
        boolean turnScreenOnAndDismissKeyguard;
        boolean showWhenLocked;


    }

    public static final class AppOverLockScreenConfigurator {
        @TargetApi(Build.VERSION_CODES.O)
        public static void dismissKeyguard(final Activity lastActivity, final boolean turnScreenOnAndDismissKeyguard,
                                    final boolean showWhenLocked, final boolean isAtLeastO) {
            Logger.logDebug(LOG, "AppOverLockScreenFeature.Configurator/dismissKeyguard() called with: activity = ["
                    + lastActivity + "], turnScreenOnAndDismissKeyguard = ["
                    + turnScreenOnAndDismissKeyguard + "], showWhenLocked = [" + showWhenLocked + "]");
            // Nothing to request when neither option was set.
            if (!turnScreenOnAndDismissKeyguard && !showWhenLocked) {
                return;
            }
            // Before O this method makes no request at all, since requestDismissKeyguard needs API
            // 26.
            if (isAtLeastO) {
                final KeyguardManager keyguardManager = (KeyguardManager) lastActivity.getSystemService(Context.KEYGUARD_SERVICE);
                // Dismissal is requested only when the system service exists and isDeviceLocked
                // reports false; no callback is passed, so the outcome is not observed.
                if (keyguardManager != null && !keyguardManager.isDeviceLocked()) {
                    keyguardManager.requestDismissKeyguard(lastActivity, null);
                }
            }
        }
    }

    public final int getFlags() {
        if (!initialized) {
            throw new IllegalStateException("AppOverLockScreenFeature must be initialized before using getAppOverLockScreenFlags");
        }
        final boolean isAtLeastO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        final boolean shouldTurnScreenOnAndDismissKeyguard = flags.turnScreenOnAndDismissKeyguard;
        final boolean shouldShowWhenLocked = flags.showWhenLocked;

        Logger.logDebug(LOG, String.format("AppOverLockScreenFeature.Configurator/getAppOverLockScreenFlags() " +
                        "called with: turnScreenOnAndDismissKeyguard = [%s], showWhenLocked = [%s]",
                shouldTurnScreenOnAndDismissKeyguard, shouldShowWhenLocked));

        int appOverLockScreenFlags = 0;
        // Either option turns the screen on; before O the keyguard flag is added too, while on O
        // and later keyguard handling is left to dismissKeyguard. For example, showWhenLocked
        // alone yields TURN_SCREEN_ON | SHOW_WHEN_LOCKED on O, and DISMISS_KEYGUARD |
        // TURN_SCREEN_ON | SHOW_WHEN_LOCKED before O.
        if (shouldTurnScreenOnAndDismissKeyguard || shouldShowWhenLocked) {
            if (isAtLeastO) {
                appOverLockScreenFlags |= FLAG_TURN_SCREEN_ON;
            } else {
                appOverLockScreenFlags |= FLAG_DISMISS_KEYGUARD | FLAG_TURN_SCREEN_ON;
            }
        }
        if (shouldShowWhenLocked) {
            appOverLockScreenFlags |= FLAG_SHOW_WHEN_LOCKED;
        }

        return appOverLockScreenFlags;
    }


    public final Activity getLastActivity() {
        if (!initialized) {
            throw new IllegalStateException("AppOverLockScreenFeature must be initialized before using getLastActivity");
        }
        // Can be null if no activity has resumed yet or the last one was collected.
        return lastActivity.get();
    }

    public final void dismissKeyguard(@NonNull final Activity activity) {
        if (!initialized) {
            throw new IllegalStateException("AppOverLockScreenFeature must be initialized before using dismissKeyguard");
        }
        final boolean isAtLeastO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

        AppOverLockScreenConfigurator.dismissKeyguard(activity, flags.turnScreenOnAndDismissKeyguard, flags.showWhenLocked, isAtLeastO);
    }

    public final void onActivityResumed(final Activity activity) {
        Logger.logDebug(LOG, "AppOverLockScreenFeature/onActivityResumed");
        // Replaced on every resume, so only the most recent activity is kept.
        lastActivity = new WeakReference<>(activity);
    }

    public final void deinitialize() {
        Logger.logDebug(LOG, "AppOverLockScreenFeature/deinitialize");
        initialized = false;
        flags = new AppOverLockScreenFlags();
    }

    public final void initialize(final Bundle options) {
        Logger.logDebug(LOG, "AppOverLockScreenFeature/initialize");
        // A null bundle or a missing key leaves the option false.
        flags.turnScreenOnAndDismissKeyguard = options != null
                && options.getBoolean("com.bosch.myspin.EXTRA_SHOULD_TURN_SCREEN_ON", false);
        flags.showWhenLocked = options != null
                && options.getBoolean("com.bosch.myspin.EXTRA_SHOULD_WORK_OVER_LOCK", false);

        initialized = true;
    }

}
