/*
 * Callback contract for navigation events: position and speed updates, advice, routes, geofence
 * events, saved-route and place list changes, and display mode changes, plus a getMask query.
 */
package app.navigation;

import java.util.List;

public interface NavigationListener {
    int getMask();

    void OnAdvice(NavAdvice navAdvice);

    void OnDisplayModeChanged(int mode, boolean nightMode);

    void OnGeoFenceEvent(String name, int event, PositionData positionData);

    void OnPlaceChanged(List list);

    void OnPositionData(PositionData positionData);

    void OnRoute(Route route);

    void OnSavedRouteChanged(List list);

    void OnSpeedCamera(int cameraLimit, int cameraDistance);

    void OnSpeedLimit(int speedLimit);

    void OnSpeedViolations(int speedLimit, int speed);
}
