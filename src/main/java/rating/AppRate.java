package rating;

import android.content.Context;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.DiagnosticLog;

/**
 * The quick app-rate link: the store's in-app review, loaded by class name like the other Google
 * services, so a build without them answers false.
 */
public abstract class AppRate {
    private static final String GOOGLE = "hr.zalritro.arthur.services.google.";

    public static boolean canShow() {
        try {
            Class.forName(GOOGLE + "GoogleInAppReviewer");
            return (boolean) Class.forName(GOOGLE + "Helpers").getMethod("hasGoogleServices", Context.class)
                    .invoke(null, AppClass.getInstance());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * False when the review could not be launched: no reviewer, no visible activity or no Google
     * services.
     */
    public static boolean show() {
        try {
            Class.forName(GOOGLE + "GoogleInAppReviewer").getMethod("launch").invoke(null);
            return true;
        } catch (Exception e) {
            DiagnosticLog.info("AppRate: review not launched", e);
            return false;
        }
    }
}
