package hr.zalritro.arthur.services.google;

import android.content.Context;
import android.content.pm.PackageManager;

public class Helpers {
    /**
     * True when the Google Play services package is installed and enabled.
     */
    public static boolean hasGoogleServices(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
