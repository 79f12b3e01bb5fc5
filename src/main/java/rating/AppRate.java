package rating;

import android.content.Context;

import hr.zalritro.arthur.common.AppClass;

/**
 * The quick app-rate link: the store's in-app review, when the Google services part of the app is
 * there (it is looked up by name).
 */
public abstract class AppRate {
    private static final String REVIEWER = "hr.zalritro.arthur.services.google.GoogleInAppReviewer";

    /**
     * True when the reviewer is there and so are Google services, which it needs.
     */
    public static boolean canShow() {
        try {
            Class.forName(REVIEWER);
            return (boolean) Class.forName("hr.zalritro.arthur.services.google.Helpers")
                    .getMethod("hasGoogleServices", Context.class).invoke(null, AppClass.getInstance());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * False when there is no reviewer, or it can't start (no visible activity, no Google services).
     */
    public static boolean show() {
        try {
            Class.forName(REVIEWER).getMethod("launch").invoke(null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
