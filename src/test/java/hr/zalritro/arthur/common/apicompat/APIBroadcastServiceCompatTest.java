/*
 * Checks the broadcast path used by older API clients. The test registers an exported receiver for
 * the response and notify actions. It starts APIBroadcastServiceCompat with a JSON request in the
 * "gmaps" extra. It then injects two engine messages through Callback, as the engine would answer,
 * and checks the two broadcasts that come out, in order.
 */
package hr.zalritro.arthur.common.apicompat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import hr.zalritro.arthur.common.Callback;

@RunWith(RobolectricTestRunner.class)
public class APIBroadcastServiceCompatTest {
    /** An old client sends its request in an intent and gets the reply and the pushes as broadcasts. */
    @Test
    public void aBroadcastClientGetsItsReplyAndPushes() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> got = new ArrayList<>();
        // Both actions share one receiver, so got keeps their arrival order: the reply first, then
        // the push.
        IntentFilter filter = new IntentFilter("hr.zalritro.arthur.api_response");
        filter.addAction("hr.zalritro.arthur.api_notify");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);

        Intent request = new Intent(app, APIBroadcastServiceCompat.class)
                .putExtra("gmaps", "{\"request_id\":5,\"action\":\"request_notifications\",\"arguments\":[2,\"old\"]}");
        Robolectric.buildService(APIBroadcastServiceCompat.class, request).create().startCommand(0, 1);
        // The engine sees the client's id negated, so 5 becomes -5, just as APIServiceTest shows 9
        // arriving as -9; the replies carry -5 and must come back to the client as 5.
        String reply = "{\"request_id\":-5,\"result\":{\"status\":0,\"has_more_data\":true}}";
        Callback.instance().apiMessage(0, 0, reply);
        // The first message, with status 0, is the direct reply; this one, with status 1, a
        // notification_type and a data object, is a push.
        Callback.instance().apiMessage(0, 0, "{\"request_id\":-5,\"result\":{\"status\":1,\"has_more_data\":true,"
                + "\"notification_type\":2,\"data\":{\"advice_text\":\"Turn left\"}}}");
        // The broadcasts are delivered on the main looper, so got stays empty until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, got.size());
        assertEquals("hr.zalritro.arthur.api_response", got.get(0).getAction());
        // The reply's gmid is the client's own request id 5, and its gmaps is the whole reply
        // JSON.
        assertEquals(5, got.get(0).getLongExtra("gmid", 0));
        assertEquals(reply, got.get(0).getStringExtra("gmaps"));
        assertEquals("hr.zalritro.arthur.api_notify", got.get(1).getAction());
        // For a push, gmid carries the notification_type, which is 2 here, and gmaps carries only
        // the data object, not the whole message.
        assertEquals(2, got.get(1).getLongExtra("gmid", 0));
        assertEquals("{\"advice_text\":\"Turn left\"}", got.get(1).getStringExtra("gmaps"));
    }
}
