/*
 * Receives locations from the platform LocationManager as a LocationListener, keeping the latest
 * non-zero fix and reporting availability to FrameRenderer. start checks permission, registers for
 * updates from the best fine-accuracy provider and seeds the last known location; stop
 * unregisters; the listener callbacks update the stored fix and the availability flag.
 */
package app.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.DiagnosticLog;

public class GpsFallbackReceiver implements LocationListener
{
    /**
     * Null before the first accepted fix and after an OUT_OF_SERVICE status.
     */
    public Location getLastLocation()
    {
        return lastLocation;
    }

    public void start()
    {
        Context context = AppClass.getInstance();
        if (!FrameRenderer.hasLocationPermission(context))
        {
            DiagnosticLog.info(this, "Permission is missing");
            FrameRenderer.setLocationAvailable(false);
            return;
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(android.location.Criteria.ACCURACY_FINE);   // Accuracy setup
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Request GPS update from fine receiver
        String locationProvider = locationManager.getBestProvider(criteria, false);
        // Passing false lets getBestProvider return a provider even when it is disabled;
        // GPS_PROVIDER is used when none matches.
        if (locationProvider == null)
        {
            DiagnosticLog.warn(this, "getBestProvider failed, fallback to LocationManager.GPS_PROVIDER");
            locationProvider = LocationManager.GPS_PROVIDER;
        }
        try
        {
            // Updates at most every 500 ms with no minimum distance; any exception here, such as a
            // missing permission, marks location unavailable.
            locationManager.requestLocationUpdates(locationProvider, 500L, 0.0f, this);

            Location location = locationManager.getLastKnownLocation(
                    locationProvider);
            if (location != null)
            {
                // Routed through onLocationChanged so the cached fix passes the same (0, 0)
                // filter.
                onLocationChanged(location);
            }
            FrameRenderer.setLocationAvailable(true);
        } catch (Exception ex)
        {
            DiagnosticLog.info(this, "Exception", ex);
            FrameRenderer.setLocationAvailable(false);
        }
    }

    public void stop()
    {
        try
        {
            Context context = AppClass.getInstance();
            if (FrameRenderer.hasLocationPermission(context))    // Permission is missing otherwise
            {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(this);
            }
        } catch (Exception ex)
        {
            DiagnosticLog.info(this, "Exception", ex);
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // A fix at exactly latitude 0 and longitude 0 is dropped, keeping the previous one.
        if (location.getLatitude() == 0 && location.getLongitude() == 0)
            return;
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        if (status == LocationProvider.OUT_OF_SERVICE)
        {
            // The cleared fix makes getLastLocation return null until a new update arrives; any
            // other status marks location available.
            lastLocation = null;
            FrameRenderer.setLocationAvailable(false);
            return;
        }

        FrameRenderer.setLocationAvailable(true);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        FrameRenderer.setLocationAvailable(true);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        FrameRenderer.setLocationAvailable(false);
    }

    private Location lastLocation;
}
