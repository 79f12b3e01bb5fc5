package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.BackgroundExecutor;

/** The engine's link and intent calls (Callback.canOpenUrl/openUrl, call, sms, ...), played from the engine's side. */
@RunWith(RobolectricTestRunner.class)
public class CallbackIntentsTest {
    /**
     * Lets 100 ms of main-looper time pass, so that work posted to the main thread runs before the
     * assertions read its effects.
     */
    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** FileProvider keeps the folders of the first test that asked it, and each test has its own data folder. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // The field is reached by reflection, and get(null) works on it because it is static.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Takes the oldest started activity intent that has not been taken yet from the application's
     * shadow; it returns null once none are left.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void askingForAPermissionGoesThroughTheAppAndTheAnswerReachesTheEngine() throws Exception {
        App app = StartTest.start();
        Callback cb = Callback.instance();
        String ask = "platform-ask://" + Manifest.permission.RECORD_AUDIO;
        assertTrue(cb.canOpenUrl(ask));
        assertTrue(cb.openUrl(ask, null));
        // the request is handed to the App on the bus's worker thread
        CountDownLatch done = new CountDownLatch(1);
        // A countdown is queued on the same executor and awaited, which gives the earlier queued
        // handover time to run before the request is read.
        BackgroundExecutor.execute(done::countDown);
        done.await();
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));

        EngineTrace.clear();
        // The DENIED answer reaches the engine as the original link with a ?denied suffix,
        // followed by empty data and 0.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        frames();
        assertTrue(EngineTrace.text(), EngineTrace.text().contains("processRequest(" + ask + "?denied, , 0)"));
        // asked once and refused: not offered again
        assertFalse(cb.canOpenUrl(ask));
        assertTrue(cb.openUrl("platform-check://" + Manifest.permission.ACCESS_FINE_LOCATION, null));
        assertFalse(cb.openUrl("platform-check://" + Manifest.permission.RECORD_AUDIO, null));
    }

    @Test
    public void askingForFineLocationAsksForCoarseLocationWithIt() throws Exception {
        App app = StartTest.start();
        // Both location permissions are denied first, and the single ask for fine location must
        // then request fine and coarse, in that order.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(Callback.instance().openUrl("platform-ask://" + Manifest.permission.ACCESS_FINE_LOCATION, null));
        CountDownLatch done = new CountDownLatch(1);
        BackgroundExecutor.execute(done::countDown);
        done.await();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(app).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void anIntentWithAResponseUriHandsTheActivityResultBackToTheEngine() throws Exception {
        App app = StartTest.start();
        // A non-null second argument is the response link, and the activity is then started for a
        // result rather than plainly.
        assertTrue(Callback.instance().openUrl("platform-check://open.app_settings", "settings://done"));
        ShadowActivity.IntentForResult launched = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, launched.intent.getAction());

        EngineTrace.clear();
        // The result's extras are appended to the response link in Intent URI form, so extra k=v
        // becomes /#Intent;S.k=v;end.
        shadowOf(app).receiveResult(launched.intent, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
        frames();
        assertTrue(EngineTrace.text(), EngineTrace.text().contains("processRequest(settings://done/#Intent;S.k=v;end, , 0)"));
    }

    @Test
    public void linksStartTheirActivitiesOrBroadcasts() throws Exception {
        StartTest.start();
        Callback cb = Callback.instance();

        // AS.names carries a URL-encoded JSON array and must arrive as a string ArrayList extra
        // holding a and b.
        assertTrue(cb.openUrl("intent:#Intent;action=hr.test.SHOW;AS.names=" + Uri.encode("[\"a\",\"b\"]") + ";end", null));
        Intent shown = nextStarted();
        assertEquals("hr.test.SHOW", shown.getAction());
        assertEquals(Arrays.asList("a", "b"), shown.getStringArrayListExtra("names"));

        assertTrue(cb.canOpenUrl("broadcast://intent:#Intent;action=hr.test.PING;end"));
        assertTrue(cb.openUrl("broadcast://intent:#Intent;action=hr.test.PING;end", null));
        assertEquals("hr.test.PING", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        File log = new File(AppClass.getInstance().getFilesDir(), "log.zip");
        // The body holds an escaped %5Cn that must arrive as a real newline. The attachment path
        // inside the files folder becomes a FileProvider content URI under files/.
        assertTrue(cb.openUrl("mailto:help@example.com?subject=Log&body=Hi%5Cnthere&attachment=" + Uri.encode(log.getPath()), null));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi\nthere", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://hr.zalritro.arthur.common.provider/files/log.zip"),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));

        assertTrue(cb.openUrl("geo:45.8,15.9", null));
        // A geo: link is started with the link itself as the intent data.
        assertEquals(Uri.parse("geo:45.8,15.9"), nextStarted().getData());
        // no in-app review in this build
        assertFalse(cb.canOpenUrl("zalritro-quick-app-rate://"));
        // openUrl refuses the link as well, matching canOpenUrl.
        assertFalse(cb.openUrl("zalritro-quick-app-rate://", null));
    }

    /**
     * Registers an activity that resolves the given action with the given data scheme in the
     * default category, so that an implicit start of that intent finds a handler.
     */
    private static void handles(String action, String scheme) {
        ComponentName handler = new ComponentName("hr.test.handler", "hr.test.handler.Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void callSmsAndUpdateStartTheirActivities() throws Exception {
        StartTest.start();
        Callback cb = Callback.instance();
        while (nextStarted() != null) ;
        cb.call("0911234567");
        // With no activity handling ACTION_DIAL on tel:, call starts nothing.
        assertNull("nothing dials", nextStarted());
        handles(Intent.ACTION_DIAL, "tel");
        handles(Intent.ACTION_SENDTO, "smsto");

        cb.call("0911234567");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0911234567", dial.getDataString());

        // sms takes the text first and the number second; the number goes into the smsto: data and
        // the text into sms_body.
        cb.sms("on my way", "0911234567");
        Intent sms = nextStarted();
        assertEquals("smsto:0911234567", sms.getDataString());
        assertEquals("on my way", sms.getStringExtra("sms_body"));

        // The update APK path sits in the app's files folder, which the provider maps under
        // files/.
        cb.updateApplication(AppClass.getInstance().getFilesDir() + "/update.apk");
        Intent update = nextStarted();
        assertEquals("application/vnd.android.package-archive", update.getType());
        // the installer gets a content URI that it may read, not a file URI
        assertEquals(Uri.parse("content://hr.zalritro.arthur.common.provider/files/update.apk"), update.getData());
        assertTrue((update.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void systemUiAndDimmingChangeTheWindow() throws Exception {
        EngineTrace.clear();
        App app = StartTest.start();
        // The screen id is taken from whichever createScreen or sizeChanged line comes first in
        // the trace, and clearing the trace before start ties it to this start.
        Matcher m = Pattern.compile("(?:createScreen\\(\\) = |sizeChanged\\()(\\d+)").matcher(EngineTrace.text());
        assertTrue(m.find());
        long screen = Long.parseLong(m.group(1));
        int flags;

        // With the fullscreen screen flag, the window gains both the layout-no-limits and the
        // fullscreen flags once the main looper runs.
        Callback.instance().setSystemUI(screen, Natives.SCREEN_FLAGS_FULLSCREEN, true);
        frames();
        flags = app.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Asking for visible status and navigation bars clears both flags again.
        Callback.instance().setSystemUI(screen, Natives.SCREEN_FLAGS_VISIBLE_STAT | Natives.SCREEN_FLAGS_VISIBLE_NAV, false);
        frames();
        flags = app.getWindow().getAttributes().flags;
        assertEquals(0, flags & (WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN));

        // Keep-screen-on is already set after start. dimScreen(true) clears it and
        // dimScreen(false) restores it, and both act without the looper being run in between.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Callback.instance().dimScreen(true);
        assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Callback.instance().dimScreen(false);
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
