package helpers;

import android.location.Location;

import hr.zalritro.arthur.common.plugins.IPluginLocation;

/**
 * The default location calls of an IPluginLocation: no external source type, updates that need
 * no start or stop, and the time of the location that the plugin holds.
 */
public abstract class LocationHelper {
    public static int externalLocationType(IPluginLocation plugin) {
        return 0;
    }

    public static long locationTimestamp(IPluginLocation plugin) {
        Location location = plugin.getLocation();
        return location != null ? location.getTime() : 0;
    }

    public static void startLocationUpdates(IPluginLocation plugin, int primary) {
    }

    public static void stopLocationUpdates(IPluginLocation plugin) {
    }
}
