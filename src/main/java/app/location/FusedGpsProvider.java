/*
 * Interface for a location source that requests updates, checks availability, reports a location
 * and stops.
 */
package app.location;

import android.location.Location;

public interface FusedGpsProvider {
  void requestLocationUpdates();

  void checkLocationAvailability(boolean userRequest);

  boolean isAvailable();

  Location getLocation();

  void stopUpdates();
}
