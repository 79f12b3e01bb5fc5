/*
 * Covers the screens shown before the map. Without location, App finishes and starts
 * NoPermissionsActivity, which lists the missing permission; tapping the row requests it, and a
 * granted result forwards to App. WaitActivity checks a readiness test and forwards only once it
 * is true. PermissionsRationaleActivity chooses its header text by the permission group named in
 * the intent.
 */
package hr.zalritro.arthur.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The screens shown before the map: missing permissions, waiting for a device, and the system's rationale. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void withoutLocationTheAppListsThePermissionAndGoesOnOnceGranted() {
        // No permission has been granted and only create runs, so the redirect already happens in
        // onCreate.
        App main = Robolectric.buildActivity(App.class).create().get();
        assertTrue(main.isFinishing());
        Intent shown = shadowOf(app()).getNextStartedActivity();
        assertEquals(NoPermissionsActivity.class.getName(), shown.getComponent().getClassName());

        NoPermissionsActivity screen = Robolectric.buildActivity(NoPermissionsActivity.class, shown).setup().get();
        assertEquals(app().getString(R.string.app_requires_this_permissions),
                ((TextView) screen.findViewById(R.id.header)).getText().toString());
        ListView list = screen.findViewById(R.id.list);
        // Only fine location is listed, as one row; coarse location is not.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(app().getString(R.string.fine_location), ((TextView) row.findViewById(R.id.title)).getText().toString());

        // Tapping the row starts a runtime request, which the test reads back from the activity
        // shadow.
        row.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The permission is granted in the application shadow as well as in grantResults, so the
        // screen sees it as granted whichever of the two it reads.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
        Intent forwarded = shadowOf(app()).getNextStartedActivity();
        assertEquals(App.class.getName(), forwarded.getComponent().getClassName());
    }

    @Test
    public void theWaitScreenForwardsOnceReady() {
        // An array, because the lambda can capture only an effectively final local, and the test
        // has to change the flag after capture.
        boolean[] ready = {false};
        Intent forward = new Intent(app(), App.class);
        // App.onCreate does this while a device plugin has no name yet
        WaitActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), forward, () -> ready[0]);
        // WaitActivity is built from the intent that WaitActivity.start launched, so it runs with
        // the forward intent it was given.
        WaitActivity screen = Robolectric.buildActivity(WaitActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        // After 300 ms with the check still false the screen must not finish, so it forwards on
        // readiness and not on a timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(screen.isFinishing());
        ready[0] = true;
        // Once the check turns true the screen must finish within 100 ms, which bounds how often
        // it may check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(screen.isFinishing());
        assertEquals(App.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRationaleFollowsThePermissionGroup() {
        Intent intent = new Intent(Intent.ACTION_VIEW_PERMISSION_USAGE)
                .putExtra(Intent.EXTRA_PERMISSION_GROUP_NAME, "android.permission-group.MICROPHONE");
        PermissionsRationaleActivity screen = Robolectric.buildActivity(PermissionsRationaleActivity.class, intent).setup().get();
        assertEquals(app().getString(R.string.rationale_mic), ((TextView) screen.findViewById(R.id.header)).getText().toString());
        // The same intent is reused with another group; any group other than the microphone falls
        // back to the general rationale.
        intent.putExtra(Intent.EXTRA_PERMISSION_GROUP_NAME, "android.permission-group.CAMERA");
        screen = Robolectric.buildActivity(PermissionsRationaleActivity.class, intent).setup().get();
        assertEquals(app().getString(R.string.rationale_general), ((TextView) screen.findViewById(R.id.header)).getText().toString());
    }
}
