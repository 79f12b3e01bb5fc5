/*
 * Chooses between a fused location provider, loaded by reflection, and a GpsFallbackReceiver built
 * on LocationManager, and serves the current location from whichever is in use. Each constructed
 * instance replaces a static weak reference, so the static callbacks for activity results,
 * device-only mode and availability checks reach the newest live instance without keeping it
 * alive. startUpdates picks the path: the fallback when Natives flags legacy GPS or no fused
 * provider is available, otherwise a fused availability check, or an unavailable flag when
 * permission is missing. getLocation prefers the fallback whenever one exists.
 */
package app.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.Natives;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;

public class FusedGpsReceiver
{
    FusedGpsReceiver(Context context)
    {
        instance = new WeakReference<FusedGpsReceiver>(this);
        this.context = context;

        // legacyGpsEnabled stays false unless Natives is already initialized; startUpdates checks
        // again later.
        if (Natives.initialized())
        {
            legacyGpsEnabled = Natives.isLegacyGpsEnabled();
        }
    }

    /**
     * Returns true whenever a live instance has legacy GPS off, whether or not a fused provider
     * has loaded, since notifyAvailability does nothing without one.
     */
    public static boolean tryCheckAvailability()
    {
        FusedGpsReceiver receiver = instance != null ? instance.get() : null;
        if (receiver != null && !receiver.legacyGpsEnabled)
        {
            receiver.notifyAvailability(true);
            return true;
        }
        return false;
    }

    public Location getLocation()
    {
        // A fallback that was stopped but not discarded still answers here, so its last fix stays
        // visible after stopUpdates.
        if (fallbackReceiver != null) return fallbackReceiver.getLastLocation();
        else return fusedReceiver != null ? fusedReceiver.getLocation() : null;
    }

    void startUpdates()
    {
        DiagnosticLog.debug(this, "Start location updates");
        // Only re-read while false, so once the flag is set it stays set for this instance.
        if (!legacyGpsEnabled && Natives.initialized())
        {
            legacyGpsEnabled = Natives.isLegacyGpsEnabled();
        }
        // The fallback is also used when no fused provider is available, without changing the
        // field.
        boolean nativeEnabled = this.legacyGpsEnabled || !isFusedAvailable();

        // With legacy GPS on, the || above short-circuits and no fused class is loaded.
        if (nativeEnabled)
        {
            startFallbackUpdates();
        } else
        {
            // The fallback is discarded so getLocation reads from the fused provider instead.
            if (fallbackReceiver != null) fallbackReceiver.stop();
            fallbackReceiver = null;
            if (!FrameRenderer.hasLocationPermission(context))
            {
                FrameRenderer.setLocationAvailable(false);
            }
            else
            {
                // Fused updates are not started here; startLocationUpdates runs only from
                // onActivityResult with RESULT_OK.
                notifyAvailability(false);
            }
        }
    }

    void stopUpdates()
    {
        DiagnosticLog.debug(this, "Stop location updates");
        if (fallbackReceiver != null)
        {
            fallbackReceiver.stop();
        }
        if (fusedReceiver != null)
        {
            fusedReceiver.stopUpdates();
        }
    }

    /**
     * Any failure, such as a missing class or constructor, is swallowed and leaves fusedReceiver
     * unchanged.
     */
    private void loadReceiver(String className)
    {
        try
        {
            final Class<?> receiverClass = Class.forName(className);
            final Constructor<?> receiverConstructor = receiverClass.getConstructor(Context.class);
            fusedReceiver = (FusedGpsProvider) receiverConstructor.newInstance(context);
            DiagnosticLog.debug(this, "Loaded " + className);
        } catch (Exception ex)
        {
        }
    }

    private boolean isFusedAvailable()
    {
        // Loading is retried on every call while nothing has loaded; both names are tried, and if
        // both load the second replaces the first.
        if (fusedReceiver == null)
        {
            loadReceiver("hr.zalritro.arthur.services.huawei.HuaweiFusedGpsReceiver");
            loadReceiver("hr.zalritro.arthur.services.google.GoogleFusedGpsReceiver");
        }
        DiagnosticLog.debug(this, DiagnosticLog.format("FusedGpsReceiver.available = %s", fusedReceiver == null ? "--" : fusedReceiver.isAvailable()));
        return fusedReceiver != null && fusedReceiver.isAvailable();
    }

    private void startLocationUpdates()
    {
        if (fusedReceiver != null)
        {
            fusedReceiver.requestLocationUpdates();
        }
    }

    private void startFallbackUpdates()
    {
        if (fallbackReceiver == null)
        {
            DiagnosticLog.debug(this, "Using fallback GPS receiver.");
            fallbackReceiver = new GpsFallbackReceiver();
        }
        fallbackReceiver.start();
    }

    private void notifyAvailability(boolean userRequest)
    {
        if (fusedReceiver != null)
        {
            fusedReceiver.checkLocationAvailability(userRequest);
        }
    }

    /**
     * Newest constructed instance, held weakly so the static callbacks do not keep it alive.
     */
    private static WeakReference<FusedGpsReceiver> instance;
    private final Context context;
    private FusedGpsProvider fusedReceiver;
    private GpsFallbackReceiver fallbackReceiver;
    private boolean legacyGpsEnabled;

    public static void onActivityResult(int requestCode, int resultCode)
    {
        if (requestCode == LOCATION_UPDATE_REQUEST)
        {
            FusedGpsReceiver currentInstance = instance != null ? instance.get() : null;

            // Null means no instance was ever constructed; a null referent in the last branch
            // means it was garbage collected.
            if (instance == null)
            {
                DiagnosticLog.info("onActivityResult: FusedGpsReceiver died!");
            } else if (currentInstance != null)
            {
                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                        DiagnosticLog.info("onActivityResult: RESULT_OK - starting location updates");
                        currentInstance.startLocationUpdates();
                        break;
                    default:
                        DiagnosticLog.info("onActivityResult: result: " + resultCode + " - no location updates");
                        // Any result but RESULT_OK, including cancellation, marks location
                        // unavailable.
                        FrameRenderer.setLocationAvailable(false);
                        break;
                }
            } else
            {
                DiagnosticLog.info("onActivityResult: FusedGpsReceiver died - weak reference is null!");
            }
        }
    }

    public static void onDeviceOnlyMode()
    {
        FusedGpsReceiver currentInstance = instance != null ? instance.get() : null;
        if (currentInstance != null)
        {
            DiagnosticLog.debug("FusedGpsReceiver: GPS is set to 'Device Only' mode.");
            // Starts the fallback without setting legacyGpsEnabled; getLocation then prefers it
            // over the fused provider.
            currentInstance.startFallbackUpdates();
        }
    }

    private static final int LOCATION_UPDATE_REQUEST = 2016;     // Request code matched in onActivityResult.
}
