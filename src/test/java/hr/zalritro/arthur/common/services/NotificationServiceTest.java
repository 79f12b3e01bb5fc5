/*
 * Checks NotificationService. Started with ACTION_MAIN, it sends the engine a
 * request_notifications API request, and each advice the engine pushes updates notification 43.
 * The test finds the request's id in the trace. It injects a reply and an advice push with that id
 * through Callback, then reads the posted notification's text and sub text.
 */
package hr.zalritro.arthur.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.StartTest;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /** The app goes to the background: its notification asks the engine for advice and shows each one. */
    @Test
    public void theNotificationShowsTheAdviceThatTheEnginePushed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the service starts, so that posting a notification is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        StartTest.start();
        EngineTrace.clear();
        Robolectric.buildService(NotificationService.class, new Intent(Intent.ACTION_MAIN)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        String trace = EngineTrace.text();
        int at = trace.indexOf("\"action\":\"request_notifications\"");
        assertTrue(trace, at > 0);
        // The request object is cut out between the braces around the action, which assumes it has
        // no nested braces.
        String request = trace.substring(trace.lastIndexOf('{', at), trace.indexOf('}', at) + 1);
        long id = new JSONObject(request).getLong("request_id");
        // The status 0 message acknowledges the request; the status 1 message that follows carries
        // the advice.
        Callback.instance().apiMessage(0, 0, "{\"request_id\":" + id + ",\"result\":{\"status\":0,\"has_more_data\":true}}");
        Callback.instance().apiMessage(0, 0, "{\"request_id\":" + id + ",\"result\":{\"status\":1,\"has_more_data\":true,"
                + "\"notification_type\":2,\"data\":{\"advice_type\":3,\"dtg\":200,\"advice_text\":\"Turn <b>left</b>\","
                + "\"i18\":{\"dtg\":\"200 m\",\"route_dtg\":\"5 km\",\"route_eta\":\"12:30\"}}}}");

        // Read straight after the push with no looper idle, so the notification must be updated
        // within the apiMessage call.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(43);
        // HTML tags are removed from advice_text: "Turn <b>left</b>" is shown as "Turn left".
        assertEquals("Turn left", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The sub text joins i18's route_dtg and route_eta with a bullet (U+2022) and adds " ETA";
        // the dtg "200 m" appears in neither checked field.
        assertEquals("5 km \u2022 12:30 ETA", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    }
}
