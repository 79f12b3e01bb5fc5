/*
 * Builds request objects for the navigation API, one method per action, each putting its arguments
 * into a JSON array in a fixed order. Every builder ends in request, which stamps the next id from
 * a static counter, the action name and the masked screen flags. It wraps them in an ApiResponse
 * that is neither registered nor sent. The scheme and base URL are static, so constructing any
 * instance rewrites them for all code that reads them.
 */
package app.navigation;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NavigationApi {
    public static String scheme = "gm";
    public static String baseUrl = "gm://api?";
    /**
     * Shared across instances and never reset. With pre-increment, the first request gets id 1.
     */
    private static int requestCounter;
    private int screenFlags;

    /**
     * Calls the static setter, so each new instance changes the shared scheme and baseUrl.
     */
    NavigationApi(final String scheme) {
        setScheme(scheme);
    }

    static String optStringOrEmpty(final JSONObject obj, final String key) {
        final String result = obj.optString(key);
        // Maps the literal text "undefined" to an empty string. A missing key already gives an
        // empty string through optString.
        return result.equals("undefined") ? "" : result;
    }

    public static void setScheme(final String scheme) {
        NavigationApi.scheme = scheme;
        baseUrl = scheme + "://api?";
    }

    ApiResponse addressAt(final float lon, final float lat) {
        try {
            JSONArray args = new JSONArray();
            // Longitude goes before latitude. A NaN or infinite coordinate makes the array reject
            // the value, so the method logs and returns null.
            args.put(lon);
            args.put(lat);
            return request("address_at", args);
        } catch (JSONException e) {
            Log.e("hr.zalritro.arthur.api", e.getLocalizedMessage());
        }
        return null;
    }

    ApiResponse clearRoute() {
        return request("clear_route", null);
    }

    ApiResponse request(final String action, final JSONArray args) {
        final JSONObject obj = new JSONObject();
        try {
            // Ids rise by one per request across all instances, whatever the action.
            obj.put("request_id", ++requestCounter);
            obj.put("action", action);
            obj.put("screen_flags", screenFlags);
            // With null args the "arguments" key is left out entirely rather than sent empty.
            if (args != null) {
                obj.put("arguments", args);
            }
        } catch (JSONException e) {
            Log.e("hr.zalritro.arthur.api", e.getMessage());
            throw new RuntimeException(e);
        }
        return new ApiResponse(obj);
    }

    ApiResponse requestWithArgs(final String action, final Object... args) {
        JSONArray jArgs = null;
        // A null varargs array leaves out "arguments", but calling with no arguments passes an
        // empty array, which produces an empty "arguments" list.
        if (args != null) {
            jArgs = new JSONArray();
            for (Object a : args) {
                jArgs.put(a);
            }
        }
        return request(action, jArgs);
    }

    ApiResponse endNavigation() {
        return request("end_navigation", null);
    }

    ApiResponse getActiveRoute() {
        return request("get_active_route", null);
    }

    ApiResponse getInstalledVoices() {
        return request("get_installed_voices", null);
    }

    ApiResponse getRouteSettings() {
        return request("get_route_settings", null);
    }

    ApiResponse getSetting(final String key) {
        JSONArray args = new JSONArray();
        args.put(key);
        return request("get_setting", args);
    }

    ApiResponse navigateTo(final Place place, boolean route) {
        try {
            JSONArray args = new JSONArray();
            // Any JSONException while building the arguments is logged and the method returns null
            // instead of a request.
            args.put(Place.toJson(place));
            args.put(route);
            return request("navigate_to", args);
        } catch (JSONException e) {
            Log.e("hr.zalritro.arthur.api", e.getLocalizedMessage());
        }
        return null;
    }

    ApiResponse removeNotifications(final String id, final int interfaces) {
        JSONArray args = new JSONArray();
        // The interface mask goes first and the id second. requestNotifications uses the same
        // order.
        args.put(interfaces);
        args.put(id);
        return request("remove_notifications", args);
    }

    ApiResponse requestNotifications(final String id, final int interfaces) {
        JSONArray args = new JSONArray();
        args.put(interfaces);
        args.put(id);
        return request("request_notifications", args);
    }

    ApiResponse search(final String query) {
        final JSONArray args = new JSONArray();
        args.put(query);
        return request("search", args);
    }

    /**
     * Sends the same "search" action as search, with sort order, minimum frequency and the
     * duplicate flag appended after the query.
     */
    ApiResponse searchWithOptions(final String query,
                                  final String sortOrder, final int minFrequency, boolean skipDuplicates) {
        final JSONArray args = new JSONArray();
        args.put(query);
        args.put(sortOrder);
        args.put(minFrequency);
        args.put(skipDuplicates);
        return request("search", args);
    }

    void setScreenFlags(final int screenFlags) {
        // Keeps only bits 16–23: for example 0x12345678 becomes 0x00340000.
        this.screenFlags = screenFlags & 0x00ff0000;
    }

    ApiResponse setDisplayMode(int mode) {
        final JSONArray args = new JSONArray();
        args.put(mode);
        return request("set_display_mode", args);
    }

    ApiResponse setRouteSettings(final int routeType, final int routeFlags) {
        JSONArray args = new JSONArray();
        args.put(routeType);
        args.put(routeFlags);
        return request("set_route_settings", args);
    }

    ApiResponse setVoice(final String voiceId) {
        JSONArray args = new JSONArray();
        args.put(voiceId);
        return request("set_voice", args);
    }

    ApiResponse showOnMap(final Place place) {
        try {
            JSONArray args = new JSONArray();
            args.put(Place.toJson(place));
            return request("show_on_map", args);
        } catch (JSONException e) {
            Log.e("hr.zalritro.arthur.api", e.getLocalizedMessage());
        }
        return null;
    }

    ApiResponse showSearchResultsPage(final String jsonData) {
        try {
            JSONArray args = new JSONArray();
            // The text must parse as a JSON object; malformed input is logged and gives null.
            args.put(new JSONObject(jsonData));
            return request("show_search_results_page", args);
        } catch (JSONException e) {
            Log.e("hr.zalritro.arthur.api", e.getLocalizedMessage());
        }
        return null;
    }

    ApiResponse startNavigation() {
        return request("start_navigation", null);
    }

    ApiResponse tokenSearch(final String query,
                            final int minFrequency, boolean skipDuplicates) {
        try {
            JSONArray args = new JSONArray();
            // The query is parsed as a JSON object, not sent as a plain string. Bad JSON gives
            // null.
            args.put(new JSONObject(query));
            args.put(minFrequency);
            args.put(skipDuplicates);
            return request("token_search", args);
        } catch (JSONException e) {
            Log.e("hr.zalritro.arthur.api", e.getLocalizedMessage());
        }
        return null;
    }

    ApiResponse tryNavigateTo(Place place) {
        try {
            JSONArray args = new JSONArray();
            args.put(Place.toJson(place));
            return request("try_navigate_to", args);
        } catch (JSONException e) {
            Log.e("hr.zalritro.arthur.api", e.getLocalizedMessage());
        }
        return null;
    }
}
