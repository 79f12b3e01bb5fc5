/*
 * Supplies device location from the fused location provider behind the FusedGpsProvider interface.
 * One high-accuracy request, 1 s interval and 0.5 s fastest, is used both for the settings check
 * and for the subscription. checkLocationAvailability verifies system settings and only on success
 * calls requestLocationUpdates, whose callback stores each latest fix in mLocation for
 * getLocation. Availability is pushed to FrameRenderer.setLocationAvailable, and stopUpdates
 * unsubscribes the same callback instance.
 */
package hr.zalritro.arthur.services.google;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import app.location.FrameRenderer;
import app.location.FusedGpsProvider;
import app.location.FusedGpsReceiver;
import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.DiagnosticLog;

public class GoogleFusedGpsReceiver implements FusedGpsProvider {
    private final LocationRequest mLocationRequest;
    private final Context context;
    private Location mLocation;

    /**
     * Updates arrive about every second, but never faster than every 500 ms.
     */
    public GoogleFusedGpsReceiver(Context context) {
        this.context = context;
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void checkLocationAvailability(boolean userRequest) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
            .addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // getResult throws the ApiException when settings do not satisfy the request; otherwise
        // updates start immediately.
        task.addOnCompleteListener(task1 -> {
            try {
                task1.getResult(ApiException.class);
                requestLocationUpdates();
            } catch (ApiException exception) {
                // If permission is held and GPS is on, a settings failure switches to device-only
                // mode instead of reporting location as unavailable.
                if (FrameRenderer.hasLocationPermission(AppClass.getInstance()) && Callback.isGpsLocationEnabled(AppClass.getInstance())) {
                    FusedGpsReceiver.onDeviceOnlyMode();
                    return;
                }

                switch (exception.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing
                        // the user a dialog.
                        if (userRequest && App.getCurrentActivity() != null) {
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult().
                                resolvable.startResolutionForResult(
                                    App.getCurrentActivity(),
                                    2016);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                        } else {
                            DiagnosticLog.warn(this, "RESOLUTION_REQUIRED but UI is not available!");
                            FrameRenderer.setLocationAvailable(false);
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        DiagnosticLog.info(this, "checkLocationAvailability - location is not available");
                        FrameRenderer.setLocationAvailable(false);
                        break;
                    default:
                        DiagnosticLog.info(this, "checkLocationAvailability - other API error", exception);
                        FrameRenderer.setLocationAvailable(false);
                        break;
                }
            }
        });
    }

    @Override
    public Location getLocation() {
        return mLocation;
    }

    @Override
    public boolean isAvailable() {
        return Helpers.hasGoogleServices(context);
    }

    /**
     * Updates are delivered on the main looper, so mLocation is written on the main thread.
     * Success or failure of the subscription is reported to FrameRenderer.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdates() {
        LocationServices.getFusedLocationProviderClient(context)
            .requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper())
            .addOnCompleteListener(task -> {
                try {
                    // Rethrows the task's failure so the catch below reports location as
                    // unavailable.
                    task.getResult(Exception.class);
                    FrameRenderer.setLocationAvailable(true);
                } catch (Exception e) {
                    DiagnosticLog.info(this, e.getMessage());
                    FrameRenderer.setLocationAvailable(false);
                }
            });
    }

    @Override
    public void stopUpdates() {
        // Removal matches by callback, so it must be the same mLocationCallback instance used when
        // subscribing.
        LocationServices.getFusedLocationProviderClient(context)
            .removeLocationUpdates(mLocationCallback);
    }

    /**
     * Keeps only the last location of each batch; getLocation returns null until the first one
     * arrives.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            mLocation = locationResult.getLastLocation();
        }
    };
}
