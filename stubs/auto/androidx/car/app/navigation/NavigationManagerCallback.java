// Stand-in for androidx.car.app.navigation.NavigationManagerCallback (Car App Library, not on Maven
// Central).
package androidx.car.app.navigation;

public interface NavigationManagerCallback {
    default void onStopNavigation() {}

    default void onAutoDriveEnabled() {}
}
