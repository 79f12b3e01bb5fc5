/*
 * Checks that Callback accepts the engine's quick-rate URL only when both Google Play services and
 * the Play Store are installed, and that opening it starts an in-app review request. After
 * opening, the test gives the main looper time to run the request, then looks for the request and
 * the reviewer's failure message in the logs Robolectric captured.
 */
package hr.zalritro.arthur.services.google;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.StartTest;

/**
 * The engine's quick-rate link reaches Play's in-app review (the served library). Its review
 * service refuses a Play Store that Google did not sign, as this one is, and the reviewer logs that.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleInAppReviewerTest {
    private static final String QUICK_RATE = "zalritro-quick-app-rate://";

    /**
     * True when any message logged under tag contains text as a substring.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void quickRateLaunchesTheReview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The other test installs neither package and expects the URL to be refused.
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        StartTest.start();

        assertTrue(Callback.instance().canOpenUrl(QUICK_RATE));
        assertTrue(Callback.instance().openUrl(QUICK_RATE, null));
        // 500 ms of main-looper time lets the review request and its failure callback run before
        // the logs are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(logged("PlayCore", "requestInAppReview (" + app.getPackageName() + ")"));
        assertTrue(logged("GoogleInAppReviewer", "could not start review flow"));
    }

    @Test
    public void noReviewWithoutGoogleServices() throws Exception {
        StartTest.start();

        assertFalse(Callback.instance().canOpenUrl(QUICK_RATE));
        assertFalse(Callback.instance().openUrl(QUICK_RATE, null));
    }
}
