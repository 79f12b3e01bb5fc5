/*
 * Declares what a location source provides: the current fix, whether one exists, its timestamp, an
 * external type, and starting and stopping updates.
 */
package hr.zalritro.arthur.common.plugins;

import android.location.Location;

/**
 * Location source interface implemented by plugins.
 */
public interface IPluginLocation {

    int externalLocationType();

    Location getLocation();

    boolean hasLocation();

    long locationTimestamp();


    void startLocationUpdates(int primary);

    void stopLocationUpdates();
}
