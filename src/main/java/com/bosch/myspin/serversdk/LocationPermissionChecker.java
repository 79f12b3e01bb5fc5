/*
 * Decides whether the app may use location now, picking which runtime permission to check from the
 * OS version and whether the app is visible. From Android Q on, an app whose own process is in the
 * foreground, or that runs a foreground service of its package, needs only fine location;
 * otherwise it needs background location. Below Q, fine location alone decides. The permission
 * checks and the foreground-process check log their results under the VehicleData component.
 */
package com.bosch.myspin.serversdk;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.bosch.myspin.serversdk.utils.Logger;

import java.util.List;

public final class LocationPermissionChecker {

    private static final Logger.LogComponent logComponent = Logger.LogComponent.VehicleData;

    private final Context context;

    public LocationPermissionChecker(final Context context) {
        this.context = context;
    }

    private boolean hasFineLocationPermission() {
        boolean result = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        Logger.logDebug(logComponent, "LocationPermissionChecker/getRuntimeLocationPermission: " + result);
        return result;
    }

    /**
     * Only called from the Q-and-later branch of hasLocationPermission, matching the API level
     * this permission check needs.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean hasBackgroundLocationPermission() {
        boolean result = context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                      == PackageManager.PERMISSION_GRANTED;
        Logger.logDebug(logComponent, "LocationPermissionChecker/getRuntimeBackgroundLocationPermission: " + result);
        return result;
    }

    /**
     * Example: on Android Q with no foreground process and no foreground service of this package,
     * the background location grant alone decides the result.
     */
    final boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean hasLocationPermission;
            if (isAppInForeground()) {
                hasLocationPermission = hasFineLocationPermission();
            } else {
                if (isServiceRunningInForeground()) {
                    hasLocationPermission = hasFineLocationPermission();
                } else {
                    hasLocationPermission = hasBackgroundLocationPermission();
                }
            }
            return hasLocationPermission;
        } else {
            return hasFineLocationPermission();
        }
    }

    /**
     * Checks if Application is in foreground on the device.
     *
     * @return true if app is in foreground.
     */
    private boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing activity manager or process list counts as not in the foreground, so the
        // caller goes on to the service check.
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        if (runningProcesses == null) {
            return false;
        }
        String packageName = context.getPackageName();
        boolean result = false;
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            // The process name must equal the package name exactly, so a separate process named
            // with a suffix after the package name never counts as foreground here.
            if ((processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    && processInfo.processName.equals(packageName)) {
                result = true;
                break;
            }
        }
        Logger.logDebug(logComponent, "LocationPermissionChecker/isAppInForeground: " + result);
        return result;
    }

    /**
     * Checks if Service is in foreground on the device.
     * @return true if the app has running service in foreground.
     */
    private boolean isServiceRunningInForeground() {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for the running services without a count limit.
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        String packageName = context.getPackageName();
        boolean result = false;
        for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
            // The first foreground service of this package ends the search and is logged by its
            // short component name; when none is found, nothing is logged.
            if (packageName.equals(serviceInfo.service.getPackageName()) && serviceInfo.foreground) {
                result = true;
                Logger.logDebug(logComponent, "LocationPermissionChecker/isServiceRunningInForeground: Foreground service: " + serviceInfo.service.flattenToShortString());
                break;
            }
        }
        return result;
    }
}
