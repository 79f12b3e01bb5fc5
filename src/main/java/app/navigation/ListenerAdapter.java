/*
 * Static forwarding points for NavigationListener events: every notify method here has an empty
 * body and returns without touching the listener, and getMask returns a fixed mask.
 */
package app.navigation;

import java.util.List;

public abstract class ListenerAdapter {
    /**
     * Returns 3 for any listener, including null, without calling the listener's own getMask.
     */
    public static int getMask(NavigationListener navListener) {
        return 3;
    }

    public static void notifyPositionData(NavigationListener navListener, PositionData positionData) {
    }

    public static void notifySpeedLimit(NavigationListener navListener, int speedLimit) {
    }

    public static void notifySpeedViolations(NavigationListener navListener, int speedLimit, int speed) {
    }

    public static void notifySpeedCamera(NavigationListener navListener, int cameraLimit, int cameraDistance) {
    }

    public static void notifyGeoFenceEvent(NavigationListener navListener, String name, int event, PositionData positionData) {
    }

    public static void notifySavedRouteChanged(NavigationListener navListener, List list) {
    }

    public static void notifyPlaceChanged(NavigationListener navListener, List list) {
    }

    public static void notifyDisplayModeChanged(NavigationListener navListener, int mode, boolean nightMode) {
    }
}
