/*
 * Checks the Messenger-based API. A client registers with a message of what 3 that carries its
 * client id 77 under "gmid" and a replyTo messenger. It then sends a request with what 0. The test
 * checks that the engine gets the request tagged with 77. It then injects two engine replies for
 * client 77 and checks that the client receives them as what 1 messages: the short reply as plain
 * text, the long one gzip-compressed under another key.
 */
package hr.zalritro.arthur.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.EngineTrace;

@RunWith(RobolectricTestRunner.class)
public class APIMessengerServiceTest {
    /** A client app binds the service while the app is not running, registers, sends a request; the engine answers twice. */
    @Test
    public void aMessengerClientGetsItsRepliesLargeOnesGzipped() throws Exception {
        // Only create and onBind run; App is never started, which is the case of a client binding
        // while the app is not running.
        APIMessengerService service = Robolectric.buildService(APIMessengerService.class).create().get();
        Messenger api = new Messenger(service.onBind(new Intent()));
        List<Message> replies = new ArrayList<>();
        // Message.obtain(m) copies each message, because the looper recycles the original once
        // handleMessage returns.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(Message.obtain(m))));

        Message register = Message.obtain(null, 3);
        register.setData(bundle(77, null));
        register.getData().putInt("version", 2);
        register.replyTo = client;
        api.send(register);
        Message request = Message.obtain(null, 0);
        request.setData(bundle(77, "{\"request_id\":5,\"action\":\"get_active_route\"}"));
        EngineTrace.clear();
        api.send(request);
        // Over a second of idle time, so that delayed work posted by the service has run before
        // the trace is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        String trace = EngineTrace.text();
        assertTrue(trace, trace.contains("processRequest(gm://api?, {\"request_id\":5,\"action\":\"get_active_route\"}, 77)"));

        String small = "{\"request_id\":5,\"result\":{\"status\":0}}";
        // 20480 repeated characters make this reply far larger than the small one, so the
        // service's compression threshold falls between the two sizes.
        String large = "{\"request_id\":5,\"result\":{\"status\":0,\"name\":\"" + "x".repeat(20480) + "\"}}";
        // The second argument, 77, addresses the reply to the registered client; unlike the
        // broadcast path, request_id 5 goes out unchanged.
        Callback.instance().apiMessage(0, 77, small);
        Callback.instance().apiMessage(0, 77, large);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, replies.size());
        assertEquals(1, replies.get(0).what);
        assertEquals(77, replies.get(0).getData().getLong("gmid"));
        assertEquals(small, replies.get(0).getData().getString("gmaps"));
        Bundle big = replies.get(1).getData();
        // A compressed reply has no plain "gmaps" text; the bytes under "gmaps.compressed" must
        // gunzip to UTF-8 text equal to the original.
        assertNull(big.getString("gmaps"));
        byte[] text = new GZIPInputStream(new ByteArrayInputStream(big.getByteArray("gmaps.compressed"))).readAllBytes();
        assertEquals(large, new String(text, StandardCharsets.UTF_8));
    }

    /**
     * gmaps may be null, as in the register message, which carries only the client id and a
     * version.
     */
    private static Bundle bundle(long client, String gmaps) {
        Bundle data = new Bundle();
        data.putLong("gmid", client);
        data.putString("gmaps", gmaps);
        return data;
    }
}
