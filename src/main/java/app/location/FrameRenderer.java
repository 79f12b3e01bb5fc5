package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.plugins.Plugins;

/**
 * The engine's view of the position: owns the phone's location sources (fused provider or the
 * LocationManager fallback, the compass, the satellite status) and hands each new fix to the
 * engine; a car link's location wins over the phone's. FrameScheduler keeps it and marks it active
 * while the engine asks for frames in the background (it then refreshes at once where the sources
 * change); its own poll hands on the fixes every half second either way.
 */
public class FrameRenderer {
    private static final long POLL_MS = 500;
    private static Boolean locationAvailable;

    private final Context context;
    private final FusedGpsReceiver receiver;
    private final OrientationTracker orientation;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean active;
    private boolean started;
    private long lastFixTime;

    public FrameRenderer(Context context) {
        this.context = context;
        receiver = new FusedGpsReceiver(context);
        orientation = OrientationTracker.create(context);
        if (orientation != null) orientation.start();
        start();
        handler.postDelayed(this::poll, POLL_MS);
    }

    /**
     * Without the location permission the phone's sources wait: refresh starts them once it is
     * granted.
     */
    private void start() {
        receiver.startUpdates();
        started = hasLocationPermission(context);
        if (started) registerSatellites();
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tells the engine whether the phone can give a position, once for each change.
     */
    public static synchronized void setLocationAvailable(boolean available) {
        if (locationAvailable != null && locationAvailable == available) return;
        locationAvailable = available;
        Natives.setGpsStatus(available);
    }

    public boolean isActive() {
        return active;
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    /**
     * Starts the phone's sources if the permission came meanwhile, and hands the engine the
     * newest fix if it has not had it yet.
     */
    public void refresh() {
        if (!started && hasLocationPermission(context)) start();
        Plugins plugins = Plugins.getInstance();
        Location fix = plugins.hasLocation() ? plugins.getLocation() : receiver.getLocation();
        if (fix == null || fix.getTime() == lastFixTime) return;
        lastFixTime = fix.getTime();
        double azimuth = orientation != null ? orientation.onSpeedChanged(fix.getSpeed()) : -10000d;
        float heading = fix.hasBearing() || azimuth == -10000d ? fix.getBearing() : (float) azimuth;
        Natives.setLocation(fix.getLatitude(), fix.getLongitude(), fix.getTime(), fix.getAccuracy(), fix.getSpeed(),
                heading, fix.getAltitude(), fix.hasVerticalAccuracy() ? fix.getVerticalAccuracyMeters() : 0);
    }

    private void poll() {
        refresh();
        handler.postDelayed(this::poll, POLL_MS);
    }

    private void registerSatellites() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                int n = status.getSatelliteCount();
                boolean[] used = new boolean[n];
                float[] snr = new float[n], elevation = new float[n], azimuth = new float[n];
                int[] prn = new int[n];
                for (int i = 0; i < n; i++) {
                    used[i] = status.usedInFix(i);
                    snr[i] = status.getCn0DbHz(i);
                    elevation[i] = status.getElevationDegrees(i);
                    azimuth[i] = status.getAzimuthDegrees(i);
                    prn[i] = status.getSvid(i);
                }
                Natives.satelliteData(used, snr, elevation, prn, azimuth);
            }
        };
        try {
            manager.registerGnssStatusCallback(callback, handler);
            manager.addNmeaListener((message, timestamp) -> Natives.nmeaStringReceived(message), handler);
        } catch (SecurityException e) {
            // only the coarse location is allowed: no satellites, no NMEA
        }
    }
}
