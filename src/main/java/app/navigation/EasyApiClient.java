/*
 * Wraps a navigation engine's command interface in callback-style methods. Each public call builds
 * an ApiResponse request through the NavigationApi in requests and attaches a listener lambda that
 * passes the reply to a private static on* handler. It then hands the request to the ApiConnection
 * via send and returns what send returns. The handlers read the status and any payload from the
 * reply, log the status, and call the caller's ObjectCallback or ResultCallback. The constructor
 * opens the connection before any request is built, and several calls return null without sending
 * when the request cannot be built.
 */
package app.navigation;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no mutable state of its own: the two final fields are set once in the constructor and
 * shared by every call.
 */
public class EasyApiClient {
    /**
     * Log tag used by every status and error line the handlers write.
     */
    private static final String TAG = "EasyAPI";

    /**
     * Request builder that turns a command name and arguments, or a dedicated helper such as
     * clearRoute or search, into an ApiResponse ready to send.
     */
    private final NavigationApi requests;
    /**
     * Connection every request goes through; it is opened in the constructor, and its send result
     * is what most public methods return.
     */
    private final ApiConnection transport;

    /**
     * The runtime type of result depends on the call. It can be a Route, a place, an
     * AudioSettings, a RouteSettings, a Boolean, a String or search results (a list of Place).
     */
    public interface ObjectCallback<T> {
        void onResult(int status, T result);
    }

    /**
     * Callback for commands whose reply carries only a status; handlers pass response.getStatus()
     * through unchanged, and elsewhere a status of 0 is the case in which payload fields are read.
     */
    public interface ResultCallback {
        void onResult(int status);
    }

    /**
     * Immutable route options built from the reply's route_type, avoid_mask, vehicle_type,
     * truck_type, cargo_type and tdr_in_use integers.
     */
    public static class RouteSettings {
        public final int routeType;
        public final int avoidMask;
        public final int vehicleType;
        public final int truckType;
        public final int cargoType;
        public final int tdrInUse;

        RouteSettings(int routeType, int avoidMask, int vehicleType, int truckType, int cargoType, int tdrInUse) {
            this.routeType = routeType;
            this.avoidMask = avoidMask;
            this.vehicleType = vehicleType;
            this.truckType = truckType;
            this.cargoType = cargoType;
            this.tdrInUse = tdrInUse;
        }

        /**
         * Fallback used by onGetRouteSettings when the status is not 0, so the callback never gets
         * null; routeType is 1, tdrInUse is -1 and the rest are 0.
         */
        RouteSettings() {
            this(1, 0, 0, 0, 0, -1);
        }
    }

    /**
     * Audio alert levels taken from the value object of the audio_alert setting.
     */
    public static class AudioSettings {
        public final int speed;
        public final int safetyCamera;
        public final int petrolStations;

        AudioSettings(int speed, int safetyCamera, int petrolStations) {
            this.speed = speed;
            this.safetyCamera = safetyCamera;
            this.petrolStations = petrolStations;
        }

        /**
         * All-zero fallback passed on when the reply has no result or no value object.
         */
        AudioSettings() {
            speed = 0;
            safetyCamera = 0;
            petrolStations = 0;
        }
    }

    /**
     * Opens the connection at once, so no separate setup call is needed before sending; scheme
     * goes only to the request builder.
     */
    public EasyApiClient(String scheme, ApiConnection connector) {
        requests = new NavigationApi(scheme);
        transport = connector;
        transport.open();
    }

    /**
     * Unlike most handlers it parses the raw JSON: the result object, or null if it is absent,
     * becomes a RouteResponse whose id is what cancelAlternatives, selectAlternative and
     * showAlternativeRoute later send back.
     */
    private static void onCalculateAlternatives(final ObjectCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        final JSONObject json = response.getResponse();
        Log.d(TAG, "calculateAlternativeRoutes= " + status);
        resultHandler.onResult(status, RouteResponse.fromJson(json.optJSONObject("result")));
    }

    private static void onCancelAlternatives(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "cancelAlternativeRoutes= " + status);
        resultHandler.onResult(status);
    }

    private static void onClearRouteResult(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "clear route = " + status);
        resultHandler.onResult(status);
    }

    /**
     * Checks for a null handler because callCustomApiWithFlag installs this listener even when the
     * caller passed none; the result is the reply's out string.
     */
    private static void onCustomApi(final ObjectCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "customApi= " + status);
        if (resultHandler != null) {
            resultHandler.onResult(status, response.getString("out", true));
        }
    }

    private static void onEndNavigation(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "endNavigation= " + status);
        resultHandler.onResult(status);
    }

    /**
     * Delivers the reply's route field; onSelectAlternative and onSetRoute read the same key.
     */
    private static void onGetActiveRoute(final ObjectCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "getActiveRoute= " + status);
        resultHandler.onResult(status, response.getRoute("route"));
    }

    private static void onGetAddressAtLonLat(final ObjectCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "getAddressAtLonLat= " + status);
        resultHandler.onResult(status, response.getPlace("address"));
    }

    /**
     * Reads result.value from the raw JSON reply; when either level is missing it logs an error
     * and still calls back with the original status and an all-zero AudioSettings, so each reply
     * produces one callback.
     */
    private static void onGetAudioAlertSettings(final ObjectCallback resultHandler, ApiResponse response ) {
        final int status = response.getStatus();
        Log.d(TAG, "getAudioAlertSettings : " + status);

        JSONObject resultObject = response.getResponse().optJSONObject("result");
        if (resultObject == null) {
            Log.e(TAG, "result object is NULL in API call - API error ");
            resultHandler.onResult(status, new AudioSettings());
            return;
        }
        JSONObject valueObject = resultObject.optJSONObject("value");
        if (valueObject == null) {
            Log.e(TAG, "value object is NULL in API call - API error ");
            resultHandler.onResult(status, new AudioSettings());
            return;
        }

        // Each key defaults to 0 on its own, so a value of {"speed": 2} gives speed 2,
        // safetyCamera 0 and petrolStations 0.
        int speed = valueObject.optInt("speed", 0);
        int camera = valueObject.optInt("safety_camera", 0);
        int petrolStations = valueObject.optInt("petrol_stations", 0);
        resultHandler.onResult(status, new AudioSettings(speed, camera, petrolStations));
    }

    /**
     * setting appears only in the log line; the result is the reply's value field as a Boolean,
     * which may be null, as the null check on the same getter in onRequestNotification shows.
     */
    private static void onGetBooleanSetting(final String setting, final ObjectCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "getBooleanSetting (" + setting + "): " + status);
        resultHandler.onResult(status, response.getBoolean("value"));
    }

    private static void onGetCurrentAdvice(final ObjectCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "getCurrentAdvice= " + status);
        resultHandler.onResult(status, response.getAdvice("advice"));
    }

    private static void onGetInstalledVoices(final ObjectCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "onGetInstalledVoices= " + status);
        resultHandler.onResult(status, response.getVoices());
    }

    /**
     * Payload fields are read only when status is 0; any other status, say 3, yields the default
     * object with routeType 1, avoidMask 0 and tdrInUse -1.
     */
    private static void onGetRouteSettings(final ObjectCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "onGetRouteSettings= " + status);
        resultHandler.onResult(status, (status == 0) ?
                new RouteSettings(
                        response.getInt("route_type"), response.getInt("avoid_mask"),
                        response.getInt("vehicle_type"), response.getInt("truck_type"),
                        response.getInt("cargo_type"), response.getInt("tdr_in_use")) :
                new RouteSettings());
    }

    private static void onMuteGuidance(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "muteGuidance result = " + status);
        resultHandler.onResult(status);
    }

    /**
     * The result is the reply's address place, the same key getAddressAtLonLat reads.
     */
    private static void onNavigateTo(final ObjectCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "navigate_to result = " + status);
        resultHandler.onResult(status, response.getPlace("address"));
    }

    /**
     * The mask is read only on status 0 and, like client, is used only for logging, so a failed
     * reply logs mask -1; the listener is always installed, so this null check is what makes
     * resultHandler optional.
     */
    private static void onRemoveNotification(final String client, ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        final int mask = (status == 0) ? response.getInt("mask") : -1;
        Log.d(TAG, "onRemoveNotification= " + status + " client " + client + " mask : " + mask);
        if (resultHandler != null) {
            resultHandler.onResult(status);
        }
    }

    /**
     * Shared by the registration reply and by pushed messages with status 1; pushes go to
     * NotificationDispatcher with the same NavigationListener whose mask was registered and never
     * reach resultHandler.
     */
    private static void onRequestNotification(final NavigationListener listener, final String client, final ObjectCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        // status 1 marks a pushed notification rather than the reply to the request
        if (status == 1) {
            final int notificationType = response.getInt("notification_type");
            JSONObject data = response.getJsonObject("data");
            // A push without a data object is dropped with no dispatch and no log line.
            if (data != null) {
                NotificationDispatcher.dispatch(notificationType, data, listener);
            }
            return;
        }
        Log.d(TAG, "onRequestNotification= " + status + " client " + client);
        // For the registration reply, status 0 reports navigation_active, with a missing value
        // read as false, and any other status reports false.
        if (status == 0) {
            if (resultHandler != null) {
                Boolean active = response.getBoolean("navigation_active");
                resultHandler.onResult(status, (active != null) ? active : false);
            }
        } else {
            if (resultHandler != null) {
                resultHandler.onResult(status, false);
            }
        }
    }

    private static void onSearch(final ObjectCallback<List<Place>> resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "onSearch= " + status);
        resultHandler.onResult(status, response.getPlaces());
    }

    private static void onSelectAlternative(final ObjectCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        resultHandler.onResult(status, response.getRoute("route"));
    }

    private static void onSetAsFavorite(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "addToFavorites= " + status);
        resultHandler.onResult(status);
    }

    /**
     * type is 0 for home and 1 for work, as passed by setAsHome and setAsWork; here it only picks
     * the word in the log line.
     */
    private static void onSetHomeOrWork(final int type, final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "setAs" + ((type == 0) ? "Home" : "Work") + " : " + status);
        resultHandler.onResult(status);
    }

    private static void onSetAudioAlerts(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "setAudioAlerts= " + status);
        resultHandler.onResult(status);
    }

    private static void onSetDisplayMode(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "onSetDisplayMode= " + status);
        resultHandler.onResult(status);
    }

    /**
     * No null check and no log: setMapSafeArea installs this listener unconditionally, so its
     * resultHandler is required.
     */
    private static void onSetMapSafeArea(final ResultCallback resultHandler, ApiResponse response) {
        resultHandler.onResult(response.getStatus());
    }

    private static void onSetRoute(final ObjectCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        final Route route = response.getRoute("route");
        Log.d(TAG, "setRoute = " + status);
        resultHandler.onResult(status, route);
    }

    private static void onSetRouteSettings(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "onSetRouteSettings= " + status);
        resultHandler.onResult(status);
    }

    private static void onSetVoice(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "onSetVoice= " + status);
        resultHandler.onResult(status);
    }

    private static void onShowActiveRoute(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "showActiveRoute result = " + status);
        resultHandler.onResult(status);
    }

    private static void onShowAlternativeRoute(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "showAlternativeRoute= " + status);
        resultHandler.onResult(status);
    }

    private static void onShowOnMap(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "showOnMap result = " + status);
        resultHandler.onResult(status);
    }

    /**
     * The null check is needed because showSearchResults installs this listener whether or not a
     * handler was given.
     */
    private static void onShowSearchResults(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "onShowSearchResultsPage= " + status);
        if (resultHandler != null) {
            resultHandler.onResult(status);
        }
    }

    private static void onStartDemo(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "clear route = " + status);
        resultHandler.onResult(status);
    }

    private static void onStartNavigation(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "startNavigation = " + status);
        resultHandler.onResult(status);
    }

    private static void onStartTracking(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "startTracking result = " + status);
        resultHandler.onResult(status);
    }

    private static void onTokenSearch(final ObjectCallback<List<Place>> resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "tokenSearch= " + status);
        resultHandler.onResult(status, response.getPlaces());
    }

    private static void onZoomToPlace(final ResultCallback resultHandler, ApiResponse response) {
        final int status = response.getStatus();
        Log.d(TAG, "showOnMap result = " + status);
        resultHandler.onResult(status);
    }

    /**
     * Arguments go out as [place JSON, type, waitForResult] in that order, and send always gets
     * false; a JSONException from serializing the place is logged and returns null without
     * sending.
     */
    private ApiResponse setHomeOrWork(Place place, final int type,
                                      final boolean waitForResult, final ResultCallback resultHandler) {
        try {
            JSONArray arr = new JSONArray();
            arr.put(Place.toJson(place));
            arr.put(type);
            arr.put(waitForResult);
            ApiResponse api = requests.request("set_home_or_work", arr);
            api.setListener(
                    response -> onSetHomeOrWork(type, resultHandler, response));
            return transport.send(false, api);
        } catch (JSONException e) {
            Log.e(TAG, "addToFavorites", e);
            return null;
        }
    }

    /**
     * Same as callCustomApiWithFlag with resultFlag false.
     */
    public ApiResponse callCustomApi(final String name,
                                     @Nullable final ObjectCallback resultHandler,
                                     Object... params) {
        return callCustomApiWithFlag(name, false, resultHandler, params);
    }

    /**
     * Sends any named command with params appended in order, so callCustomApiWithFlag("x", true,
     * h, 1, "a") sends x with [1, "a"] and passes true to send; the listener is always installed
     * because onCustomApi skips a null handler.
     */
    public ApiResponse callCustomApiWithFlag(final String name, final boolean resultFlag,
                                             @Nullable final ObjectCallback resultHandler,
                                             Object... params) {
        JSONArray arr = new JSONArray();
        for (final Object param : params) {
            arr.put(param);
        }
        ApiResponse api = requests.request(name, arr);
        api.setListener(response -> onCustomApi(resultHandler, response));
        return transport.send(resultFlag, api);

    }

    /**
     * Sends [destination place JSON, ignoreCurrent]; the RouteResponse given to the callback
     * carries the id the alternative-route calls below need, and a place that fails to serialize
     * returns null without sending.
     */
    public ApiResponse calculateAlternatives(final Place dstPlace, final boolean ignoreCurrent,
                                             @NonNull final ObjectCallback resultHandler) {
        JSONArray arr = new JSONArray();
        try {
            arr.put(Place.toJson(dstPlace));
            arr.put(ignoreCurrent);
            ApiResponse api = requests.request("calc_alternatives", arr);
            api.setListener(response -> onCalculateAlternatives(resultHandler, response));
            return transport.send(false, api);
        } catch (JSONException e) {
            Log.e(TAG, "showAlternatives", e);
            return null;
        }
    }

    /**
     * routes is the RouteResponse from calculateAlternatives; only its id is sent.
     */
    public ApiResponse cancelAlternatives(RouteResponse routes, final ResultCallback resultHandler) {
        ApiResponse api = requests.requestWithArgs("cancel_alternatives", routes.id);
        api.setListener(response -> onCancelAlternatives(resultHandler, response));
        return transport.send(false, api);
    }

    /**
     * With a null handler the request is still sent, just without a listener; every method that
     * checks resultHandler before setListener works the same way.
     */
    public ApiResponse clearRoute(@Nullable final ResultCallback resultHandler) {
        ApiResponse api = requests.clearRoute();
        if (resultHandler != null) {
            api.setListener(response -> onClearRouteResult(resultHandler, response));
        }
        return transport.send(false, api);
    }

    public ApiResponse endNavigation(@Nullable final ResultCallback resultHandler) {
        ApiResponse api = requests.endNavigation();
        if (resultHandler != null) {
            api.setListener(response -> onEndNavigation(resultHandler, response));
        }
        return transport.send(false, api);
    }

    public ApiResponse getActiveRoute(@NonNull final ObjectCallback resultHandler) {
        ApiResponse api = requests.getActiveRoute();
        api.setListener(response -> onGetActiveRoute(resultHandler, response));
        return transport.send(false, api);
    }

    /**
     * Longitude comes before latitude both here and in the builder call.
     */
    public ApiResponse getAddressAtLonLat(float longitude, float latitude,
                                          @NonNull final ObjectCallback resultHandler) {
        ApiResponse api = requests.addressAt(longitude, latitude);
        api.setListener(response -> onGetAddressAtLonLat(resultHandler, response));
        return transport.send(false, api);
    }

    /**
     * Reads the audio_alert setting; onGetAudioAlertSettings turns the reply into AudioSettings.
     */
    public ApiResponse getAudioAlertSettings(@NonNull final ObjectCallback resultHandler) {
        ApiResponse api = requests.getSetting("audio_alert");
        api.setListener(response -> onGetAudioAlertSettings(resultHandler, response));
        return transport.send(false, api);
    }

    /**
     * The mask is read from listener at call time rather than kept from requestNotification, so a
     * listener whose getMask result has changed since registering sends the new value.
     */
    public ApiResponse removeNotification(final String client,
                                          final NavigationListener listener,
                                          @Nullable final ResultCallback resultHandler) {
        final int mask = listener.getMask();
        final ApiResponse api = requests.removeNotifications(client, mask);
        api.setListener(response -> onRemoveNotification(client, resultHandler, response));
        return transport.send(false, api);
    }

    /**
     * Registers client for the notification kinds in listener's mask; the same listener then
     * receives pushed notifications through onRequestNotification, while resultHandler, if given,
     * gets the navigation_active flag from the reply.
     */
    public ApiResponse requestNotification(final String client,
                                           final NavigationListener listener,
                                           @Nullable final ObjectCallback resultHandler) {
        final int mask = listener.getMask();
        final ApiResponse api = requests.requestNotifications(client, mask);
        api.setListener(response -> onRequestNotification(
                listener, client, resultHandler, response));
        return transport.send(false, api);
    }

    /**
     * Sends nothing: it only passes mode to the request builder's screen flags.
     */
    public void setAudioMode(final int mode) {
        requests.setScreenFlags(mode);
    }

    public ApiResponse muteGuidance(final boolean waitForResult,
                                    @Nullable final ResultCallback resultHandler) {
        ApiResponse api = requests.requestWithArgs("mute_guidance", waitForResult);
        if (resultHandler != null) {
            api.setListener(response -> onMuteGuidance(resultHandler, response));
        }
        return transport.send(false, api);
    }

    /**
     * resultFlag picks the builder call and is inverted for send: true builds navigateTo(place,
     * true) and sends with false, while false builds tryNavigateTo(place) and sends with true; a
     * null request returns null without sending.
     */
    public ApiResponse navigateTo(Place place, boolean resultFlag,
                                  @Nullable final ObjectCallback resultHandler) {
        final ApiResponse api;
        if (resultFlag) {
            api = requests.navigateTo(place, true);
        } else {
            api = requests.tryNavigateTo(place);
        }
        if (api == null) {
            return null;
        }
        if (resultHandler != null) {
            api.setListener(response -> onNavigateTo(resultHandler, response));
        }
        return transport.send(!resultFlag, api);
    }

    /**
     * Unlike navigateTo, resultFlag goes to the builder and unchanged to send; a null request
     * returns null.
     */
    public ApiResponse tokenSearch(final String token, final int flags, final boolean resultFlag,
                                   final ObjectCallback<List<Place>> resultHandler) {
        ApiResponse api = requests.tokenSearch(token, flags, resultFlag);
        if (api == null) {
            return null;
        }
        api.setListener(response -> onTokenSearch(resultHandler, response));
        return transport.send(resultFlag, api);
    }

    /**
     * A null lang_code selects the plain search, which is built without flags or resultFlag,
     * though resultFlag still goes to send; otherwise all options go to the builder.
     */
    public ApiResponse search(final String token, final String lang_code, final int flags, final boolean resultFlag,
                              final ObjectCallback<List<Place>> resultHandler) {
        ApiResponse api;
        if (lang_code == null) {
            api = requests.search(token);
        } else {
            api = requests.searchWithOptions(token, lang_code, flags, resultFlag);
        }
        api.setListener(response -> onSearch(resultHandler, response));
        return transport.send(resultFlag, api);
    }

    /**
     * Sends the alternatives id with the chosen index; the callback receives the route from the
     * reply.
     */
    public ApiResponse selectAlternative(final RouteResponse routes, final int selection,
                                         final ObjectCallback resultHandler) {
        ApiResponse api = requests.requestWithArgs("select_alternative", routes.id, selection);
        api.setListener(response -> onSelectAlternative(resultHandler, response));
        return transport.send(false, api);
    }

    /**
     * Arguments are [place JSON, waitForResult]; a serialization failure is logged and returns
     * null.
     */
    public ApiResponse setAsFavorite(Place place, boolean waitForResult,
                                     final ResultCallback resultHandler) {
        try {
            JSONArray arr = new JSONArray();
            arr.put(Place.toJson(place));
            arr.put(waitForResult);
            ApiResponse api = requests.request("set_as_favorite", arr);
            api.setListener(
                    response -> onSetAsFavorite(resultHandler, response));
            return transport.send(false, api);
        } catch (JSONException e) {
            Log.e(TAG, "addToFavorites", e);
            return null;
        }
    }

    /**
     * Home is type 0 in setHomeOrWork.
     */
    public ApiResponse setAsHome(Place place, boolean waitForResult,
                                 final ResultCallback resultHandler) {
        return setHomeOrWork(place, 0, waitForResult, resultHandler);
    }

    /**
     * Work is type 1 in setHomeOrWork.
     */
    public ApiResponse setAsWork(Place place, boolean waitForResult,
                                 final ResultCallback resultHandler) {
        return setHomeOrWork(place, 1, waitForResult, resultHandler);
    }

    public ApiResponse setAudioAlerts(int navi, int poi, @Nullable final ResultCallback resultHandler) {
        ApiResponse api = requests.requestWithArgs("set_audio_alerts", navi, poi);
        if (resultHandler != null) {
            api.setListener(response -> onSetAudioAlerts(resultHandler, response));
        }
        return transport.send(false, api);
    }

    /**
     * Sends left, top, right, bottom and zoomSpeed in that order with send flag true;
     * resultHandler must be non-null because onSetMapSafeArea calls it without a check.
     */
    public ApiResponse setMapSafeArea(final int left, final int top,
                                      final int right, final int bottom,
                                      final int zoomSpeed,
                                      final ResultCallback resultHandler) {
        ApiResponse api = requests.requestWithArgs("set_map_safe_area",
                left, top, right, bottom, zoomSpeed);
        api.setListener(response -> onSetMapSafeArea(resultHandler, response));
        return transport.send(true, api);
    }

    public ApiResponse setDisplayMode(final int mode, @Nullable final ResultCallback resultHandler) {
        ApiResponse api = requests.setDisplayMode(mode);
        if (resultHandler != null) {
            api.setListener(response -> onSetDisplayMode(resultHandler, response));
        }
        return transport.send(false, api);
    }

    public ApiResponse setRouteSettings(int route_type, int avoid_mask, @Nullable final ResultCallback resultHandler) {
        ApiResponse api = requests.setRouteSettings(route_type, avoid_mask);
        if (resultHandler != null) {
            api.setListener(response -> onSetRouteSettings(resultHandler, response));
        }
        return transport.send(false, api);
    }

    /**
     * Wraps the place list in an outer array so the command gets a single argument: [null, A, B]
     * becomes [[null, {A}, {B}]] and an empty list becomes [[]].
     */
    public ApiResponse setRoute(final List<Place> places, @NonNull final ObjectCallback resultHandler) {
        final JSONArray parameterList = new JSONArray();
        try {
            final JSONArray paramArray = new JSONArray();
            for (final Place place : places) {
                // Only the first slot may be null; a null at any later position throws
                // IllegalArgumentException, which is not caught here, so nothing is sent, as with
                // [A, null].
                if (place == null) {
                    if (paramArray.length() != 0) {
                        throw new IllegalArgumentException("Only first address can be null");
                    }
                    // A leading null stays as a JSON null in the first slot.
                    paramArray.put(null);
                } else {
                    paramArray.put(Place.toJson(place));
                }
            }
            parameterList.put(paramArray);
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
            return null;
        }
        ApiResponse api = requests.request("set_route", parameterList);
        api.setListener(response -> onSetRoute(resultHandler, response));
        return transport.send(false, api);
    }

    public ApiResponse getCurrentAdvice(@NonNull final ObjectCallback resultHandler) {
        ApiResponse api = requests.requestWithArgs("get_current_advice");
        api.setListener(response -> onGetCurrentAdvice(resultHandler, response));
        return transport.send(false, api);
    }

    public ApiResponse getInstalledVoices(@NonNull final ObjectCallback resultHandler) {
        ApiResponse api = requests.getInstalledVoices();
        api.setListener(response -> onGetInstalledVoices(resultHandler, response));
        return transport.send(false, api);
    }

    /**
     * name selects which setting is read, and the reply's value is delivered as a Boolean.
     */
    public ApiResponse getBooleanSetting(final String name, @NonNull final ObjectCallback resultHandler) {
        final ApiResponse api = requests.getSetting(name);
        api.setListener(response -> onGetBooleanSetting(name, resultHandler, response));
        return transport.send(false, api);
    }

    public ApiResponse getRouteSettings(@NonNull final ObjectCallback resultHandler) {
        ApiResponse api = requests.getRouteSettings();
        api.setListener(response -> onGetRouteSettings(resultHandler, response));
        return transport.send(false, api);
    }

    public ApiResponse setVoice(final String voiceName, @Nullable final ResultCallback resultHandler) {
        ApiResponse api = requests.setVoice(voiceName);
        if (resultHandler != null) {
            api.setListener(response -> onSetVoice(resultHandler, response));
        }
        return transport.send(false, api);
    }

    /**
     * This and the following show, start and zoom calls pass true to send, while stopTracking and
     * most queries and setters pass false.
     */
    public ApiResponse showActiveRoute(@Nullable final ResultCallback resultHandler) {
        ApiResponse api = requests.requestWithArgs("show_active_route");
        if (resultHandler != null) {
            api.setListener(response -> onShowActiveRoute(resultHandler, response));
        }
        return transport.send(true, api);
    }

    /**
     * Displays one alternative, chosen by index, from the set identified by routes.id.
     */
    public ApiResponse showAlternativeRoute(final RouteResponse routes, final int selection,
                                            @Nullable final ResultCallback resultHandler) {
        ApiResponse api = requests.requestWithArgs("show_alternative",
                routes.id, selection);
        if (resultHandler != null) {
            api.setListener(response -> onShowAlternativeRoute(resultHandler, response));
        }
        return transport.send(true, api);
    }

    /**
     * A null request from the builder returns null without sending.
     */
    public ApiResponse showOnMap(final Place place, @Nullable final ResultCallback resultHandler) {
        final ApiResponse api = requests.showOnMap(place);
        if (api == null) {
            return null;
        }
        if (resultHandler != null) {
            api.setListener(response -> onShowOnMap(resultHandler, response));
        }
        return transport.send(true, api);
    }

    /**
     * The listener is installed even for a null handler, which onShowSearchResults tolerates; a
     * null request returns null.
     */
    public ApiResponse showSearchResults(String itineraryId, @Nullable final ResultCallback resultHandler) {
        final ApiResponse api = requests.showSearchResultsPage(itineraryId);
        if (api == null) {
            return null;
        }
        api.setListener(response -> onShowSearchResults(resultHandler, response));
        return transport.send(true, api);
    }

    /**
     * resultFlag is sent as the command's only argument, while send itself always gets true;
     * startTracking follows the same pattern.
     */
    public ApiResponse startDemo(boolean resultFlag, @Nullable final ResultCallback resultHandler) {
        ApiResponse api = requests.requestWithArgs("start_demo", resultFlag);
        if (resultHandler != null) {
            api.setListener(response -> onStartDemo(resultHandler, response));
        }
        return transport.send(true, api);
    }

    public ApiResponse startNavigation(@Nullable final ResultCallback resultHandler) {
        ApiResponse api = requests.startNavigation();
        if (resultHandler != null) {
            api.setListener(response -> onStartNavigation(resultHandler, response));
        }
        return transport.send(true, api);
    }

    public ApiResponse startTracking(boolean resultFlag, @Nullable final ResultCallback resultHandler) {
        ApiResponse api = requests.requestWithArgs("start_tracking", resultFlag);
        if (resultHandler != null) {
            api.setListener(response -> onStartTracking(resultHandler, response));
        }
        return transport.send(true, api);
    }

    /**
     * Sends [place JSON]; a serialization failure returns null, and unlike the other JSON-building
     * methods it writes no log line.
     */
    public ApiResponse zoomToPlace(final Place place, @Nullable final ResultCallback resultHandler) {
        try {
            JSONArray arr = new JSONArray();
            arr.put(Place.toJson(place));
            ApiResponse api = requests.request("zoom_to_place", arr);
            if (resultHandler != null) {
                api.setListener(response -> onZoomToPlace(resultHandler, response));
            }
            return transport.send(true, api);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Forwards the reply status inline without a named handler or log line.
     */
    public ApiResponse stopTracking(@Nullable final ResultCallback resultHandler) {
        ApiResponse api = requests.requestWithArgs("stop_tracking");
        if (resultHandler != null) {
            api.setListener(response -> resultHandler.onResult(response.getStatus()));
        }
        return transport.send(false, api);
    }

    /**
     * enabled is the only argument; as in stopTracking, the status is forwarded inline.
     */
    public ApiResponse setUpdatesEnabled(final boolean enabled, @Nullable final ResultCallback resultHandler) {
        ApiResponse api = requests.requestWithArgs("set_updates_enabled", enabled);
        if (resultHandler != null) {
            api.setListener(response -> resultHandler.onResult(response.getStatus()));
        }
        return transport.send(false, api);
    }
}
