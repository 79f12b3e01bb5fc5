// Stand-in for androidx.car.app.navigation.NavigationManager (Car App Library, not on Maven
// Central): the car service that holds the navigation state the app reports to the host (started,
// ended, the current trip). The host's stop and auto-drive requests reach the app's callback
// through it.
package androidx.car.app.navigation;

import androidx.car.app.navigation.model.Trip;

public class NavigationManager {
    private NavigationManagerCallback mCallback;
    private boolean mNavigating;
    private Trip mTrip;

    public void setNavigationManagerCallback(NavigationManagerCallback callback) {
        mCallback = callback;
    }

    public void clearNavigationManagerCallback() {
        mCallback = null;
    }

    public void navigationStarted() {
        mNavigating = true;
    }

    public void navigationEnded() {
        mNavigating = false;
        mTrip = null;
    }

    public void updateTrip(Trip trip) {
        mTrip = trip;
    }

    public boolean isNavigating() { return mNavigating; }

    public Trip getTrip() { return mTrip; }

    /** The host's "stop navigation" button. */
    public void onStopNavigation() {
        if (mCallback != null) mCallback.onStopNavigation();
    }

    /** The host turns on its auto-drive (demo) mode. */
    public void onAutoDriveEnabled() {
        if (mCallback != null) mCallback.onAutoDriveEnabled();
    }
}
