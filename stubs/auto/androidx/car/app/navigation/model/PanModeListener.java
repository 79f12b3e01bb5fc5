// Stand-in for androidx.car.app.navigation.model.PanModeListener (Car App Library, not on Maven
// Central).
package androidx.car.app.navigation.model;

public interface PanModeListener {
    void onPanModeChanged(boolean isInPanMode);
}
