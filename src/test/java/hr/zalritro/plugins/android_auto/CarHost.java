package hr.zalritro.plugins.android_auto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.model.Template;

import app.navigation.ApiResponse;

import hr.zalritro.arthur.common.ApiRequestHandler;
import hr.zalritro.arthur.common.EngineTrace;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Plays the car host (opens sessions through the Car App Library stand-in, draws the top screen)
 * and the engine (finds the API requests in the engine trace and answers them).
 */
final class CarHost {
    static final List<Session> sessions = new ArrayList<>();
    static AndroidAutoAppService service;

    static Session open(int displayType) {
        return open(displayType, new Intent());
    }

    static Session open(int displayType, Intent intent) {
        if (service == null) service = Robolectric.setupService(AndroidAutoAppService.class);
        Session session = service.openSession(new SessionInfo(displayType, "test"), intent);
        sessions.add(session);
        shown(session);
        return session;
    }

    static void closeAll() {
        for (Session session : sessions) session.getCarContext().finishCarApp();
        sessions.clear();
        service = null;
        idle();
    }

    static ScreenManager screens(Session session) {
        return session.getCarContext().getCarService(ScreenManager.class);
    }

    /** What the host shows: the top screen's template. */
    static Template shown(Session session) {
        idle();
        return screens(session).getTopTemplate();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** The newest request for action, with arg among its arguments, that is still unanswered. */
    static JSONObject pending(String action, String arg) throws Exception {
        idle();
        String[] lines = trace().split("\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i];
            if (!line.startsWith("processRequest(")) continue;
            JSONObject request = new JSONObject(line.substring(line.indexOf(", ") + 2, line.lastIndexOf(", ")));
            JSONArray args = request.optJSONArray("arguments");
            if (request.getString("action").equals(action) && ApiResponse.findById(request.getLong("request_id")) != null
                    && (arg == null || String.valueOf(args).contains(JSONObject.quote(arg)))) {
                return request;
            }
        }
        throw new AssertionError("no pending request " + action + " " + arg);
    }

    /** The engine answers the pending request with status 0 and the given result fields. */
    static void answer(String action, String arg, String fields) throws Exception {
        long id = pending(action, arg).getLong("request_id");
        ApiRequestHandler.responseListener.setUrl(
                "{\"request_id\":" + id + ",\"result\":{\"status\":0" + (fields.isEmpty() ? "" : "," + fields) + "}}");
        idle();
    }

    /** The engine answers a custom API call ("android_auto_api") with its JSON output. */
    static void answerApi(String method, String out) throws Exception {
        answer("android_auto_api", method, "\"out\":" + JSONObject.quote(out));
    }

    /** The engine pushes a notification (1 route, 2 advice) to the listener registered as client. */
    static void push(String client, int type, String data) throws Exception {
        long id = pending("request_notifications", client).getLong("request_id");
        ApiRequestHandler.responseListener.setUrl("{\"request_id\":" + id
                + ",\"result\":{\"status\":1,\"has_more_data\":true,\"notification_type\":" + type + ",\"data\":" + data + "}}");
        idle();
    }

    static String trace() throws Exception {
        return EngineTrace.text();
    }

    static final String PLACE = "{\"name\":\"Office\",\"latitude\":45.81,\"longitude\":15.98,"
            + "\"formatted\":[\"Office\",\"Ilica 1\"],\"distance\":1200,\"duration\":300}";
    static final String ROUTE = "{\"is_active\":true,\"dtg\":5000,\"ttg\":600,\"places\":[" + PLACE + "]}";
    static final String ADVICE = "{\"advice_type\":1,\"dtg\":300,\"ttg\":30,\"advice_text\":\"Turn right\","
            + "\"next_street_name\":\"Ilica\",\"route\":" + ROUTE + ",\"i18\":{\"dtg\":\"#300 m\"}}";
}
