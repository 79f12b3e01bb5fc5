package app.navigation;

import java.util.List;

/**
 * Receiver of navigation events. ListenerAdapter has no-op counterparts for all of these except
 * OnAdvice and OnRoute.
 */
public interface NavigationListener {
    int getMask();

    void OnAdvice(NavAdvice navAdvice);

    void OnDisplayModeChanged(int i, boolean z);

    void OnGeoFenceEvent(String str, int i, PositionData positionData);

    void OnPlaceChanged(List list);

    void OnPositionData(PositionData positionData);

    void OnRoute(Route route);

    void OnSavedRouteChanged(List list);

    void OnSpeedCamera(int i, int i2);

    void OnSpeedLimit(int i);

    void OnSpeedViolations(int i, int i2);
}
