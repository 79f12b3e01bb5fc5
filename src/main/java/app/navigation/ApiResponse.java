/*
 * Pairs one API request object with its later reply and reads typed values out of the reply's
 * inner "result" object. A request can be entered in a static registry keyed by its id with
 * register, so a reply arriving elsewhere can be matched through findById. Then complete stores
 * the reply, wakes waiting threads and calls the listener. Nearly every getter goes through
 * getResultChecked, so a missing reply, a missing inner object or a negative status gives null
 * instead of a value. isLastPage and getStatus return a default in those cases.
 */
package app.navigation;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    /**
     * Shared by every instance. Keys are the autoboxed long request ids, so put and get must both
     * use long values to match. An entry stays until complete sees the last page.
     */
    private final static ConcurrentMap responsesById = new ConcurrentHashMap();
    private final long requestId;
    private final JSONObject request;
    private final String action;
    private JSONObject result;
    private ResponseListener listener;

    ApiResponse(final JSONObject request) {
        this.request = request;
        // Requests without an id get 0, and a missing action becomes an empty string.
        this.requestId = request.optLong("request_id");
        this.action = request.optString("action", "");
        Log.v("hr.zalritro.arthur.api", request.toString());
    }

    public static ApiResponse parse(final String json) throws JSONException {
        final JSONObject obj = new JSONObject(json);
        // The id is negated, so a message carrying request_id 5 is stored and registered under -5.
        // That keeps it apart from the positive ids NavigationApi's counter hands out.
        obj.put("request_id", -obj.optLong("request_id"));
        return new ApiResponse(obj);
    }

    public static synchronized ApiResponse findById(long id) {
        return (ApiResponse) responsesById.get(id);
    }

    private JSONObject getResult() {
        return getResultChecked(false);
    }

    /**
     * liveMode skips only the status test. A missing reply or missing inner "result" object still
     * gives null in both modes.
     */
    private JSONObject getResultChecked(boolean liveMode) {
        if (result == null) {
            Log.e("hr.zalritro.arthur.api", "NULL argument in API call - possibly timeout");
            return null;
        } else {
            // check the status field
            JSONObject result = this.result.optJSONObject("result");
            if (result == null) {
                Log.e("hr.zalritro.arthur.api", "result object is NULL in API call - API error");
                return null;
            } else if (!liveMode) {
                // A missing status defaults to -1, so a reply without a status is treated as an
                // error here.
                int status = result.optInt("status", -1);
                if (status < 0) {
                    Log.e("hr.zalritro.arthur.api",
                            String.format(Locale.US, "API error: %s %d", result.optString("action"), status));
                    return null;
                }
            }
            return result;
        }
    }

    /**
     * This returns true if this is the last page of the result set
     */
    public synchronized boolean isLastPage() {
        final JSONObject result = getResult();
        if (result == null) {
            // No usable reply counts as the last page, which lets complete remove the registry
            // entry even for failed or empty replies.
            return true;
        }

        return !result.optBoolean("has_more_data");

    }

    public Place getPlace(final String name) {
        final JSONObject result = getResult();
        if (result == null) {
            return null;
        }

        JSONObject place = result.optJSONObject(name);
        // A missing field is logged but null is still passed to Place.fromJson.
        if (place == null) {
            Log.e("hr.zalritro.arthur.api",
                    String.format(Locale.US, "API error: %s %s field does not exist", result.optString("action"), name));
        }
        return Place.fromJson(place);
    }

    public NavAdvice getAdvice(final String name) {
        final JSONObject result = getResult();
        if (result == null) {
            return null;
        }

        final JSONObject advice = result.optJSONObject(name);
        if (advice == null) {
            Log.i("hr.zalritro.arthur.api", String.format(Locale.US, "no advice: %s", result.optString("action")));
            return null;
        }
        return NavAdvice.fromJson(advice);
    }

    public Boolean getBoolean(final String name) {
        final JSONObject result = getResult();
        if (result == null) {
            return null;
        }

        // optInt gives -1 for a true/false value, so those fall through to optBoolean. For example
        // 1 gives true, 0 or 2 gives false, true gives true, and a missing key gives false.
        final int id = result.optInt(name, -1);
        return id == -1 ? result.optBoolean(name) : id == 1;
    }

    public Integer getInt(final String name) {
        final JSONObject result = getResult();
        if (result == null) {
            return null;
        }
        // A missing or non-numeric key yields 0, not null.
        return result.optInt(name);
    }

    public JSONObject getJsonObject(final String name) {
        final JSONObject result = getResult();
        if (result == null) {
            return null;
        }
        return result.optJSONObject(name);
    }

    public JSONObject getRequest() {
        return request;
    }

    public long getRequestId() {
        return requestId;
    }

    public synchronized JSONObject getResponse() {
        return result;
    }

    public Route getRoute(final String name) {
        final JSONObject result = getResult();
        if (result == null) {
            return null;
        }

        JSONObject route = result.optJSONObject(name);
        if (route == null) {
            return null;
        }
        return Route.fromJson(route);
    }

    public String getString(final String name, boolean liveMode) {
        final JSONObject result = getResultChecked(liveMode);
        if (result == null) {
            return null;
        }
        // A missing key gives an empty string. liveMode lets a reply with a negative status still
        // be read.
        return result.optString(name);
    }

    /**
     * Returns null without a usable reply and an empty list when "voices" is absent. Array entries
     * that are not objects are skipped.
     */
    public List getVoices() {
        final JSONObject result = getResult();
        if (result == null) {
            return null;
        }

        List<Voice> voiceList = new ArrayList<Voice>();
        final JSONArray voiceArray = result.optJSONArray("voices");
        if (voiceArray == null) {
            Log.i("hr.zalritro.arthur.api", String.format(Locale.US, "no advices: %s", result.optString("action")));
            return voiceList;
        }

        for (int i = 0; i < voiceArray.length(); i++) {
            final JSONObject obj = voiceArray.optJSONObject(i);
            if (obj != null) {
                voiceList.add(Voice.fromJson(obj));
            }
        }
        return voiceList;
    }

    /**
     * Returns this so registration can be chained onto construction. A second request with the
     * same id replaces the earlier entry.
     */
    public synchronized ApiResponse register() {
        responsesById.put(requestId, this);
        return this;
    }

    /**
     * Runs under this object's monitor, so notifyAll reaches any thread waiting on this instance.
     * The listener is called while the lock is held and before the registry entry is removed, so
     * findById still finds it during the callback.
     */
    public synchronized void complete(final JSONObject result) {
        this.result = result;
        this.notifyAll();

        if (listener != null) {
            listener.onResponse(this);
        }
        if (isLastPage()) {
            responsesById.remove(requestId);
        }
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Same shape as getVoices: null without a usable reply, an empty list when "places" is absent,
     * and non-object entries dropped.
     */
    public List getPlaces() {
        final JSONObject result = getResult();
        if (result == null) {
            return null;
        }

        List<Place> placeList = new ArrayList<Place>();
        final JSONArray placeArray = result.optJSONArray("places");
        if (placeArray == null) {
            Log.i("hr.zalritro.arthur.api", String.format(Locale.US, "no places: %s", result.optString("action")));
            return placeList;
        }

        for (int i = 0; i < placeArray.length(); i++) {
            JSONObject obj = placeArray.optJSONObject(i);
            if (obj != null) {
                placeList.add(Place.fromJson(obj));
            }
        }
        return placeList;
    }

    public int getStatus() {
        // Live mode lets a negative status come back as itself instead of turning the whole result
        // into null. Only a missing reply, object or status gives -1.
        JSONObject result = getResultChecked(true);
        if (result == null) {
            return -1;
        }
        return result.optInt("status", -1);
    }

    public interface ResponseListener {
        void onResponse(ApiResponse response);
    }
}
