/*
 * Checks and requests Android runtime permissions and routes each result to a caller's callback. A
 * request that finds every permission already granted calls its callback at once with the grant
 * codes. Otherwise it takes a fresh request code and stores a PendingRequest under that code in
 * the shared pendingRequests map. It then either asks the system through an Activity or posts an
 * event so some other component can ask. onRequestPermissionsResult later looks the code up, hands
 * the results to the stored callback and removes the entry.
 */
package hr.zalritro.arthur.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import hr.zalritro.arthur.common.DiagnosticLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class PermissionHelper {

    /**
     * Stops at the first permission that is not granted; an empty array yields true.
     */
    public static boolean hasPermissions(Context ctx, @NonNull String[] permissions) {
        for (String s : permissions) {
            if (ContextCompat.checkSelfPermission(ctx, s) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills grants slot by slot and returns true only if every permission is granted. Unlike
     * hasPermissions it does not stop early, so grants must be at least as long as permissions and
     * ends up fully filled.
     */
    private static boolean checkPermissions(Context ctx, @NonNull String[] permissions, int[] grants) {
        boolean result = true;
        for (int i = 0; i < permissions.length; ++i) {
            grants[i] = ContextCompat.checkSelfPermission(ctx, permissions[i]);
            result &= (grants[i] == PackageManager.PERMISSION_GRANTED);
        }
        return result;
    }

    public static boolean hasLegacyPermissions(Context context) {
        // From Android 10 onward this answers false without checking anything; below that it is
        // true only when both listed permissions are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        } else {
            int[] result = new int[2];
            String[] older = new String[] {
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_PHONE_STATE
            };
            return checkPermissions(context, older, result);
        }
    }

    private static short sRequestCode = 0;
    /**
     * Maps each outstanding request code to its PendingRequest from the time of the request until
     * its result arrives; values are cast back on read because the map is untyped.
     */
    static SparseArray pendingRequests = new SparseArray();

    private static int nextRequestCode() {
        // Codes run from 1 to Short.MAX_VALUE and are never 0, which requestPermissionsInternal
        // uses to mean nothing was requested. After 32767 the counter resets to 0 and the
        // pre-increment returns 1.
        if (sRequestCode == Short.MAX_VALUE) {
            sRequestCode = 0;
        }
        return ++sRequestCode;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final PendingRequest pending = (PendingRequest) pendingRequests.get(requestCode);
        // An unknown code, such as one already answered, is only logged.
        if (pending == null) {
            DiagnosticLog.info("onRequestPermissionsResult: callback not found, code: " + requestCode);
            DiagnosticLog.info("onRequestPermissionsResult: permissions: " + TextUtils.join(",", permissions));
        }
        else {
            if (grantResults.length == 0) {
                // no results: report every requested permission as denied
                grantResults = new int[pending.permissions.length];
                Arrays.fill(grantResults, PackageManager.PERMISSION_DENIED);
                pending.callback.onPermissionsResult(pending.permissions, grantResults);
            }
            else {
                // Results are forwarded as the system gave them, and the entry is then removed, so
                // a repeat result for this code is only logged unless the code has been reused.
                pending.callback.onPermissionsResult(permissions, grantResults);
            }
            pendingRequests.remove(requestCode);
        }
    }

    public interface PermissionCallback {
        void onPermissionsResult(@NonNull String[] permissions, @NonNull int[]grantResults);
    }

    public static boolean hasPermission(Context ctx, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static int requestPermissionsInternal(Context ctx, @NonNull String[] permissions, PermissionCallback callback) {
        int[] results = new int[permissions.length];
        // Returns 0 after calling back synchronously when nothing needs asking. Otherwise it
        // returns the code of the stored entry, without asking the system itself.
        if (checkPermissions(ctx, permissions, results)) {
            callback.onPermissionsResult(permissions, results);
            return 0;
        }
        else {
            final List<String> listToBeGranted = new ArrayList<>();
            Collections.addAll(listToBeGranted, permissions);

            // fine location is always requested together with coarse location
            if (listToBeGranted.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (!listToBeGranted.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    listToBeGranted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }

            final int requestCode = nextRequestCode();
            // The stored list, not the caller's array, is what requestPermissionsNoActivity later
            // posts, so it includes any coarse location entry added above.
            pendingRequests.put(requestCode, new PendingRequest(listToBeGranted.toArray(new String[]{}), callback));
            return requestCode;
        }
    }

    public static void requestPermissions(@NonNull final Activity activity, @NonNull final String[] permissions, final PermissionCallback callback) {
        final int[] results = new int[permissions.length];
        if (checkPermissions(activity, permissions, results)) {
            callback.onPermissionsResult(permissions, results);
            return;
        }
        // The entry is registered before the system is asked, so it already exists when the result
        // comes back with this code.
        final int requestCode = nextRequestCode();
        pendingRequests.put(requestCode, new PendingRequest(permissions, callback));
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestPermissionsNoActivity(Context ctx, @NonNull String[] permissions, PermissionCallback callback) {
        int requestCode = requestPermissionsInternal(ctx, permissions, callback);
        if (requestCode != 0) {
            // no activity at hand: post the request so that one can ask for it
            final String[] requested = ((PendingRequest) pendingRequests.get(requestCode)).permissions;
            EventBus.getInstance().dispatchAsync(4, new EventBus.PermissionRequest(requested, requestCode));
        }
    }

    static class PendingRequest {
        final String[] permissions;
        final PermissionCallback callback;

        PendingRequest(@NonNull String[] permissions, PermissionCallback callback) {
            this.permissions = permissions;
            this.callback = callback;
        }
    }
}
