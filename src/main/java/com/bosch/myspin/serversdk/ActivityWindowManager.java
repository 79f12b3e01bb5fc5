package com.bosch.myspin.serversdk;

import android.app.Activity;

/**
 * {@link ActivityWindowManager} class is responsible for managing window transformation hooks.
 */
public final class ActivityWindowManager {

    TransformationHandler defaultHandler;

    /**
     * Both handlers are keyed by activity.hashCode(), so transform, restore and unregister need
     * the same activity for the keys to match.
     */
    TransformationHandler windowHandler;

    /**
     * Creates the {@link TransformationHandler}s for the default and the {@link OverLockWindowTransformation}.
     *
     * @param feature the {@link AppOverLockScreenFeature} providing the window flags.
     */
    public ActivityWindowManager(AppOverLockScreenFeature feature) {
        this.defaultHandler = new TransformationHandler(new DefaultTransformation());
        this.windowHandler = new TransformationHandler(new OverLockWindowTransformation(feature));
    }

    /**
     * Calls {@link TransformationHandler#unregister(int)} of current {@link TransformationHandler}s passing activity's hashCode.
     *
     * @param activity is the current activity
     */
    public void unregisterActivity(Activity activity) {
        defaultHandler.unregister(activity.hashCode());
        windowHandler.unregister(activity.hashCode());
    }

    /**
     * Calls {@link TransformationHandler#transformWindow(Window, int)} of current {@link TransformationHandler}s passing activity's hashCode.
     *
     * @param activity is the current activity
     */
    public void transformWindow(Activity activity) {
        defaultHandler.transformWindow(activity.getWindow(), activity.hashCode());
        // The default transformation runs first, then the over-lock flags are added.
        windowHandler.transformWindow(activity.getWindow(), activity.hashCode());
    }

    /**
     * Calls {@link TransformationHandler#restoreWindow(Window, int)} of current {@link TransformationHandler}s passing activity's hashCode.
     *
     * @param activity is the current activity
     */
    public void restoreActivity(Activity activity) {
        // Restored in reverse order of transformWindow.
        windowHandler.restoreWindow(activity.getWindow(), activity.hashCode());
        defaultHandler.restoreWindow(activity.getWindow(), activity.hashCode());
    }

    /**
     * Calls {@link TransformationHandler#restoreWindow(Window, int)} of the window {@link TransformationHandler} passing activity's hashCode.
     *
     * @param activity is the current activity
     */
    public void restoreWindowTransform(Activity activity) {
        // A null activity is ignored only here; the other methods dereference it.
        if (activity == null) {
            return;
        }

        // Only the over-lock flags are undone; the default transformation stays in place.
        windowHandler.restoreWindow(activity.getWindow(), activity.hashCode());
    }

    /**
     * Calls {@link TransformationHandler#clear()} of current {@link TransformationHandler}s.
     */
    public void clear() {
        defaultHandler.clear();
        windowHandler.clear();
    }

    /**
     * Passes one resize event to the default {@link TransformationHandler}.
     *
     * @param displayWidthPx  the new (changed) width.
     * @param displayHeightPx the new (changed) height.
     */
    public void onResize(int displayWidthPx, int displayHeightPx) {
        // Only the default handler gets resize events; the over-lock transformation does nothing
        // on resize.
        defaultHandler.onResize(displayWidthPx, displayHeightPx);
    }
}
