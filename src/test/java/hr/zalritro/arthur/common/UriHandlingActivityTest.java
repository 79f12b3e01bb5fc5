/*
 * Checks that UriHandlingActivity hands VIEW links to the engine and brings App up. open() starts
 * the activity with the link and asserts that it finishes at once and starts App. It then idles
 * the main looper and returns the engine trace, which holds only that link's calls.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Deep links in the app's scheme (res/values brand "gm") reach the engine and bring the map up. */
@RunWith(RobolectricTestRunner.class)
public class UriHandlingActivityTest {
    /**
     * The trace is cleared on each call, so the text returned for the second link cannot match on
     * calls made for the first.
     */
    private static String open(String link) throws Exception {
        EngineTrace.clear();
        UriHandlingActivity activity = Robolectric.buildActivity(UriHandlingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(App.class.getName(), main.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return EngineTrace.text();
    }

    @Test
    public void deepLinksAreHandedToTheEngine() throws Exception {
        // App is started first so the engine is running. Its own launch is then dropped from the
        // started-activity queue, so that getNextStartedActivity in open() returns the activity
        // started for the link.
        StartTest.start();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // {"call":"route"} in hex: an API request in the link's d= parameter
        String trace = open("gm://api?d=7b2263616c6c223a22726f757465227d");
        assertTrue(trace, trace.contains("processRequest(gm://api?, {\"call\":\"route\"}, 0)"));
        trace = open("gm://navigate?to=Zagreb");
        // Any other link reaches the engine whole, with an empty second argument.
        assertTrue(trace, trace.contains("processRequest(gm://navigate?to=Zagreb, , 0)"));
    }
}
