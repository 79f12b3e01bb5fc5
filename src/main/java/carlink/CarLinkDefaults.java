/*
 * Supplies fallback results for each car-link operation as static methods that take the link as
 * their first argument and ignore it. Every query answers false, zero or null and every action
 * does nothing, except mainScreenFlags, which returns a fixed nonzero value, and mapKey, which
 * passes the key code through unchanged.
 */
package carlink;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import hr.zalritro.arthur.common.carlink.ICarLink;

/**
 * Declared abstract and holding only static methods, so it is used without an instance.
 */
public abstract class CarLinkDefaults {
    public static boolean call(ICarLink carLink, String uri) {
        return false;
    }

    public static boolean canCall(ICarLink carLink) {
        return false;
    }

    public static int dpi(ICarLink carLink, View view) {
        return 0;
    }

    public static String getProperty(ICarLink carLink, String property) {
        return null;
    }

    public static String getVehicleID(ICarLink carLink) {
        return null;
    }

    public static boolean inCall(ICarLink carLink) {
        return false;
    }

    public static boolean isDriving(ICarLink carLink) {
        return false;
    }

    public static boolean isConnected(ICarLink carLink) {
        return false;
    }

    public static int lockedOrientation(ICarLink carLink) {
        return 0;
    }

    /**
     * The one query here whose default is a nonzero constant rather than false, zero or null.
     */
    public static int mainScreenFlags(ICarLink carLink) {
        return 31;
    }

    /**
     * Identity mapping: the key code comes back as given and the event is never consulted.
     */
    public static int mapKey(ICarLink carLink, int key, KeyEvent keyEvent) {
        return key;
    }

    public static void onSplashFinished(ICarLink carLink, Activity activity) {
    }

    public static boolean playFile(ICarLink carLink, String url) {
        return false;
    }

    public static boolean playToFile(ICarLink carLink) {
        return false;
    }

    public static void registerDialog(ICarLink carLink, Dialog dialog) {
    }

    public static void showHomeScreen(ICarLink carLink) {
    }

    public static boolean showNotification(ICarLink carLink, boolean visibility) {
        return false;
    }
}
