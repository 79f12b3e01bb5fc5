/*
 * Serves navigation features to a connected client as a request/response service with push
 * notifications. onProcessRequest gives each request an increasing ID and posts the matching
 * handler to the constructing thread's Handler 100 ms later. Each posted handler first consumes
 * the request's cancel flag, then calls the shared navigation API client asynchronously and
 * answers through the response notification object, either with a JSON body or with an error body
 * from generateResponseForError. Calculated routes are kept in an ID-keyed map, and one ID is
 * marked active so that "default" can stand for it in later route and guidance requests. Clients
 * register notification handlers for the route, guidance and maneuver-info paths, and listener
 * callbacks and guidance start send JSON payloads to copies of those handler lists.
 */
package hr.zalritro.arthur.wlcommon;

import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;

import com.solrelio.wlappservices.ERequestMethod;
import com.solrelio.wlappservices.EServiceErrorCode;
import com.solrelio.wlappservices.IServiceHandler;
import com.solrelio.wlappservices.IServiceNotificationHandler;
import com.solrelio.wlappservices.IServiceResponseNotification;
import com.solrelio.wlappservices.ServiceRequest;
import com.solrelio.wlappservices.ServiceResponse;

import app.navigation.EasyApiClient;
import app.navigation.ListenerAdapter;
import app.navigation.NavAdvice;
import app.navigation.NavigationApi;
import app.navigation.NavigationListener;
import app.navigation.Place;
import app.navigation.PositionData;
import app.navigation.Route;

import hr.zalritro.arthur.common.ApiRequestHandler;
import hr.zalritro.arthur.wlcommon.types.GeoPoint;
import hr.zalritro.arthur.wlcommon.types.Location;
import hr.zalritro.arthur.wlcommon.types.Maneuver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IServiceHandler methods are the entry points. The other methods are steps behind them,
 * listener forwarders, or the shared client accessor.
 */
public class WeblinkService implements IServiceHandler {
    private static final String TAG = "WeblinkService";

    public static final String NAME = "hr.zalritro.geniusmaps.wlservice";
    /**
     * The three paths below key mNotificationHandlers and are the only paths clients can register
     * for; a leading '/' is optional when registering and is added back when notifying.
     */
    public static final String guidanceNotificationPath = "guidance";
    /**
     * The same string is also a GET resource, so maneuver info can be polled or pushed with an
     * identical JSON shape.
     */
    public static final String adviceNotificationPath = "guidance/maneuverInfo";
    public static final String routeNotificationPath = "route";
    public static final List<String> PROTOCOLS = Arrays.asList("io.wlservice.destination", "io.wlservice.navigation");

    /**
     * One client shared by all instances and created lazily in api(). The request handlers use
     * this field directly, so they rely on the constructor having already called api().
     */
    private static EasyApiClient mAPI;

    /**
     * The route ID that "default" resolves to in parseRouteID. It starts at 0, which
     * getNextRouteID never issues, so "default" finds no route until calculateRoute or startRoute
     * sets it.
     */
    private int mActiveRouteID;
    /**
     * Per-request cancel flags. getNextRequestID adds false, onCancelRequest sets true while the
     * key still exists, and checkCanceled reads and removes the flag when the posted handler runs.
     */
    private final SparseBooleanArray mCancelRequestMap = new SparseBooleanArray();
    /**
     * Handler lists keyed by normalized path, guarded by synchronized(this); registration for a
     * path with no list here is refused and logged.
     */
    private final Hashtable<String, ArrayList<IServiceNotificationHandler>> mNotificationHandlers = new Hashtable<>();
    /**
     * Last issued request ID; the first ID issued is 1.
     */
    private int mRequestID = 0;
    /**
     * Last issued route ID; route IDs start at 1 and a deleted ID is not issued again.
     */
    private int mRouteID = 0;
    /**
     * Calculated routes by route ID, filled by getNextRouteID and emptied one entry at a time by
     * deleteRoute.
     */
    private final SparseArray<Route> mRouteMap = new SparseArray<>();
    /**
     * Advice and route callbacks go to this service's notification senders; every other callback
     * is passed to ListenerAdapter with the listener itself as the source.
     */
    private final NavigationListener mNotificationListener = new NavigationListener() {
        @Override
        public void OnPlaceChanged(@NonNull List places) {
            ListenerAdapter.notifyPlaceChanged(this, places);
        }
        @Override
        public void OnPositionData(@NonNull PositionData position) {
            ListenerAdapter.notifyPositionData(this, position);
        }
        @Override
        public void OnDisplayModeChanged(int mode, boolean nightMode) {
            ListenerAdapter.notifyDisplayModeChanged(this, mode, nightMode);
        }
        @Override
        public void OnSpeedCamera(int cameraLimit, int cameraDistance) {
            ListenerAdapter.notifySpeedCamera(this, cameraLimit, cameraDistance);
        }
        @Override
        public void OnGeoFenceEvent(@NonNull String id, int eventType, PositionData entry) {
            ListenerAdapter.notifyGeoFenceEvent(this, id, eventType, entry);
        }
        @Override
        public void OnSavedRouteChanged(@NonNull List route) {
            ListenerAdapter.notifySavedRouteChanged(this, route);
        }
        @Override
        public void OnAdvice(@NonNull NavAdvice data) {
            // WeblinkService.this is needed here because a plain this would be the anonymous
            // listener.
            forwardAdvice(WeblinkService.this, data);
        }
        @Override
        public void OnSpeedViolations(int limit, int current) {
            ListenerAdapter.notifySpeedViolations(this, limit, current);
        }
        @Override
        public void OnSpeedLimit(int limit) {
            ListenerAdapter.notifySpeedLimit(this, limit);
        }
        @Override
        public void OnRoute(@NonNull Route mRoute) {
            forwardRoute(WeblinkService.this, mRoute);
        }
        @Override
        public int getMask() {
            return 3;
        }
    };

    /**
     * Static forwarders from the listener callbacks to the private notification senders of the
     * given service.
     */
    static void forwardAdvice(WeblinkService service, NavAdvice data) {
        service.sendAdviceNotification(data);
    }
    static void forwardRoute(WeblinkService service, Route mRoute) {
        service.sendRouteNotification(mRoute);
    }

    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that constructs the
     * service, and every posted request handler starts on that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Registers the listener under "weblink" with the shared client, creating the client if
     * needed, and ignores the registration result. The three lists created here are the only keys
     * registerForNotification can add to.
     */
    public WeblinkService() {
        // register for navigation notifications
        api().requestNotification("weblink", mNotificationListener, (status, data) -> {});

        // notify notification handlers when navigation data changes
        mNotificationHandlers.put(routeNotificationPath, new ArrayList<>());
        mNotificationHandlers.put(guidanceNotificationPath, new ArrayList<>());
        mNotificationHandlers.put(adviceNotificationPath, new ArrayList<>());
    }

    /**
     * Undoes the listener registration made in the constructor; registered notification handlers
     * and stored routes are left in place.
     */
    public void clear() {
        mAPI.removeNotification("weblink", mNotificationListener, status -> {});
    }

    /**
     * Lazily creates the shared client with the navigation scheme and the response listener, and
     * sets its audio mode once; later calls return the same instance.
     */
    public static EasyApiClient api() {
        if (mAPI == null) {
            mAPI = new EasyApiClient(NavigationApi.scheme, ApiRequestHandler.responseListener);
            mAPI.setAudioMode(131072);
        }
        return mAPI;
    }
    /**
     * Processes new weblink request
     *
     * @param resourcePath Resource path string
     * @param serviceRequest ServiceRequest structure that contains all data about the service request
     * @param responseNotificationObject IServiceResponseNotification interface
     * @return Returns the request id associated with the request
     */
    @Override
    public int onProcessRequest(String resourcePath,
                                ServiceRequest serviceRequest,
                                IServiceResponseNotification responseNotificationObject)
    {
        // The ID is taken before any validation, so a null path or request, or a path and method
        // pair matched by no branch below, still gets an ID back and never receives a response.
        int requestID = getNextRequestID();
        Log.i(TAG, "getNextRequestID: " + requestID + ",  path: " + resourcePath);
        if (resourcePath != null && serviceRequest != null)
        {
            // Matching ignores one leading '/' and any query. Example: "/route/3/instructions?x=1"
            // becomes "route/3/instructions". A '?' at index 0 is not stripped because idx must be
            // above 0, and an empty path throws inside normalizePath.
            String resourceName = normalizePath(resourcePath);
            int idx = resourceName.indexOf('?');
            if (idx > 0) {
                resourceName = resourceName.substring(0, idx);
            }

            // "destinations" and "route" are prefix matches and also accept deeper paths such as
            // "route/3/instructions", while the guidance paths below need an exact match.
            if (resourceName.startsWith("destinations"))
            {
                if (serviceRequest.d() == ERequestMethod.GET)
                {
                    // Every handler is posted with a 100 ms delay. Until it runs, onCancelRequest
                    // can still mark the request, and the handler then returns without responding.
                    // The raw resourcePath, not the normalized name, is passed on.
                    mHandler.postDelayed(() -> startSearch(requestID, resourcePath, serviceRequest, responseNotificationObject), 100);
                }
                else if (serviceRequest.d() == ERequestMethod.POST)
                {
                    mHandler.postDelayed(() -> showDestination(requestID, serviceRequest, responseNotificationObject), 100);
                }
            }
            else if (resourceName.startsWith("route"))
            {
                if (serviceRequest.d() == ERequestMethod.POST)
                {
                    mHandler.postDelayed(() -> calculateRoute(requestID, serviceRequest, responseNotificationObject), 100);
                }
                else if (serviceRequest.d() == ERequestMethod.GET)
                {
                    mHandler.postDelayed(() -> getRouteInformation(requestID, resourcePath, serviceRequest, responseNotificationObject), 100);
                }
                else if (serviceRequest.d() == ERequestMethod.DELETE)
                {
                    mHandler.postDelayed(() -> deleteRoute(requestID, resourcePath, serviceRequest, responseNotificationObject), 100);
                }
            }
            else if (resourceName.equals("guidance"))
            {
                if (serviceRequest.d() == ERequestMethod.POST)
                {
                    mHandler.postDelayed(() -> startRoute(requestID, serviceRequest, responseNotificationObject), 100);
                }
                else if (serviceRequest.d() == ERequestMethod.DELETE)
                {
                    mHandler.postDelayed(() -> stopRoute(requestID, serviceRequest, responseNotificationObject), 100);
                }
            }
            else if (resourceName.equals("guidance/currentRoute"))
            {
                if (serviceRequest.d() == ERequestMethod.GET)
                {
                    mHandler.postDelayed(() -> getCurrentRouteInformation(requestID, serviceRequest, responseNotificationObject), 100);

                }
            }
            else if (resourceName.equals("guidance/travelInfo"))
            {
                if (serviceRequest.d() == ERequestMethod.GET)
                {
                    mHandler.postDelayed(() -> getTravelInfo(requestID, serviceRequest, responseNotificationObject), 100);
                }
            }
            else if (resourceName.equals("guidance/maneuverInfo"))
            {
                if (serviceRequest.d() == ERequestMethod.GET)
                {
                    mHandler.postDelayed(() -> getManeuverInfo(requestID, serviceRequest, responseNotificationObject), 100);
                }
            }
        }

        return requestID;
    }
    /**
     * Formats in the device's default time zone. The XXX pattern, which writes an offset such as
     * +02:00, needs API 24; older versions use Z, which writes +0200. A new formatter per call
     * avoids sharing a SimpleDateFormat, which is not thread-safe.
     */
    private static String toW3CDate(Date date) {
        SimpleDateFormat tzFormat;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tzFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        } else {
            tzFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        }
        return tzFormat.format(date);
    }

    /**
     * Builds the maneuver-info JSON used by both the push notification and the
     * guidance/maneuverInfo GET. Route-level fields come from data.route and maneuver fields from
     * data itself, and the traffic duration repeats timeToGo. Returns null when a JSON put fails,
     * so callers must treat null as no payload. data.route must be non-null.
     */
    private String makeManeuverInfo(NavAdvice data) {
        try {
            JSONObject jo = new JSONObject();

            // ETA is now plus the route's timeToGo in seconds, so 600 gives a time ten minutes
            // ahead. Date.from(Instant) needs API 26. The older branch adds milliseconds, and
            // 1000L makes the product a long so large values cannot overflow int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Date date = Date.from(Instant.now().plusSeconds(data.route.timeToGo));
                jo.put("eta", toW3CDate(date));
            } else {
                Date now = new Date();
                Date then = new Date();
                then.setTime(now.getTime() + data.route.timeToGo * 1000L);
                jo.put("eta", toW3CDate(then));
            }
            jo.put("remainingDistance", data.route.distanceToGo);
            jo.put("remainingDuration", data.route.timeToGo);
            jo.put("remainingDurationWithTraffic", data.route.timeToGo);
            // Called with null as the second argument, where sendRouteInstructions passes the
            // preceding advice of the same leg.
            Maneuver man = Maneuver.fromAdvice(data, null);
            jo.put("nextManeuver", Maneuver.toJSON(man));
            jo.put("durationToManeuver", data.timeToGo);
            jo.put("distanceToManeuver", data.distanceToGo);
            return jo.toString();
        } catch (JSONException ex) {
            Log.e(TAG, "makeManeuverInfo");
        }
        return null;
    }
    /**
     * Pushes maneuver info to handlers registered for guidance/maneuverInfo. Advice with
     * adviceType -1 or no route is dropped first, and the JSON is built only when at least one
     * handler is registered.
     */
    private void sendAdviceNotification(NavAdvice data) {
        if (data.adviceType == -1 || data.route == null) {
            return;
        }
        ArrayList<IServiceNotificationHandler> handlers;
        // The list is copied under the lock, so the handlers are called without holding it and a
        // concurrent register or unregister cannot disturb the loop.
        synchronized (this) {
            ArrayList<IServiceNotificationHandler> arrayList = mNotificationHandlers.get(adviceNotificationPath);
            if (arrayList != null) {
                handlers = new ArrayList<>(arrayList);
            } else {
                handlers = new ArrayList<>();
            }
        }

        if (handlers.size() == 0) {
            return;
        }
        String json = makeManeuverInfo(data);
        if (json == null) {
            return;
        }
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        byte[] payload = json.getBytes();

        // Each handler gets the path with its leading '/' restored, together with the same payload
        // array.
        for (IServiceNotificationHandler h : handlers) {
            h.g("/" + adviceNotificationPath, payload);
        }
    }

    /**
     * Registers iServiceNotificationHandler object for the specified notification
     *
     * @param resourcePath Resource path string for which the object should be called
     * @param iServiceNotificationHandler Handler of the event
     */
    @Override
    public void registerForNotification(String resourcePath,
                                        IServiceNotificationHandler iServiceNotificationHandler) {
        // The path is normalized so "guidance" and "/guidance" reach the same list. Duplicates are
        // not checked, so a handler registered twice is called twice for each notification.
        synchronized (this)
        {
            if (resourcePath != null && iServiceNotificationHandler != null)
            {
                String resourceName = normalizePath(resourcePath);
                ArrayList<IServiceNotificationHandler> handlers = mNotificationHandlers.get(resourceName);
                if (handlers != null) {
                    handlers.add(iServiceNotificationHandler);
                }
                else {
                    Log.e(TAG, "registerForNotification: invalid resource path " + resourceName);
                }
            }
            else {
                Log.e(TAG, "registerForNotification: invalid arguments");
            }
        }
    }

    /**
     * Unregisters iServiceNotificationHandler object for the specified notification
     *
     * @param resourcePath Resource path string for which the object should be called
     * @param iServiceNotificationHandler Handler of the event
     */
    @Override
    public void unregisterFromNotification(String resourcePath,
                                           IServiceNotificationHandler iServiceNotificationHandler)
    {
        synchronized (this) {
            if (resourcePath != null && iServiceNotificationHandler != null) {
                String resourceName = normalizePath(resourcePath);
                ArrayList<IServiceNotificationHandler> handlers = mNotificationHandlers.get(resourceName);
                if (handlers != null) {
                    // ArrayList.remove removes only the first occurrence, so a handler registered
                    // twice needs two unregister calls.
                    handlers.remove(iServiceNotificationHandler);
                } else {
                    Log.e(TAG, "unregisterFromNotification: invalid resource path " + resourceName);
                }
            } else {
                Log.e(TAG, "unregisterForNotification: invalid arguments");
            }
        }
    }

    /**
     * Removes all notification handlers.
     */
    @Override
    public void removeAllNotifications() {
        synchronized (this) {
            mNotificationHandlers.clear();
        }
    }

    /**
     * Marks the request as canceled so that its processing is skipped.
     *
     * @param requestID Id of the request that should be cancelled
     * @return Return true if the request id was not complete at the time of call
     */
    @Override
    public synchronized boolean onCancelRequest(int requestID) {
        // Succeeds only for an issued ID whose flag is still in the map, meaning its handler has
        // not yet run checkCanceled. Example: with IDs 1 to 5 issued and 3 already run, cancelling
        // 3 returns false, 4 returns true and 6 returns false. Cancelling 4 again before it runs
        // returns true again.
        boolean success = false;
        if(requestID >0 && requestID <= mRequestID && mCancelRequestMap.indexOfKey(requestID) >= 0) {
            mCancelRequestMap.put(requestID, true);
            success = true;
        }
        return success;
    }

    /**
     * Synchronized on this, like onCancelRequest and checkCanceled, so the increment and the new
     * false flag appear together.
     */
    private synchronized int getNextRequestID() {
        mRequestID++;
        mCancelRequestMap.put(mRequestID, false);
        return mRequestID;
    }

    /**
     * Stores the route under a fresh ID; called from the setRoute callback in calculateRoute.
     */
    private synchronized int getNextRouteID(Route mRoute) {
        mRouteID++;
        mRouteMap.put(mRouteID, mRoute);
        return mRouteID;
    }

    /**
     * Reads and removes the flag in one locked step, so it returns true at most once per request
     * and later cancel calls return false. A key that is not present reads as false.
     */
    boolean checkCanceled(int requestID) {
        synchronized (this) {
            boolean canceled = mCancelRequestMap.get(requestID);
            mCancelRequestMap.delete(requestID);
            return canceled;
        }
    }

    /**
     * "default" maps to the active route ID and a decimal string maps to its value; anything else
     * gives -1, which is never a route key because IDs start at 1. Example: "7" gives 7 and "abc"
     * gives -1. A null argument throws.
     */
    private int parseRouteID(String routeIDStr) {
        if (routeIDStr.equals("default")) {
            return mActiveRouteID;
        }
        try {
            return Integer.parseInt(routeIDStr);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Drops one leading '/'. The argument must be non-empty, because charAt(0) throws on an empty
     * string.
     */
    private String normalizePath(String resourceName) {
        String result;
        if (resourceName.charAt(0) == '/') {
            result = resourceName.substring(1);
        } else {
            result = resourceName;
        }
        return result;
    }

    /**
     * Splits a query string on '&' into an insertion-ordered map and URL-decodes keys and values
     * as UTF-8, where '+' becomes a space. A parameter with no '=', or one starting with '=',
     * keeps its raw, undecoded text as the key and maps to null, and "k=" also maps to null.
     * Example: "searchString=a%20b&flag&k=" gives {searchString: "a b", flag: null, k: null}. A
     * repeated key keeps its first position but takes the last value.
     */
    public static Map<String, String> convertUrlParamsToMap(String url) {
        Map<String, String> map = new LinkedHashMap<>();
        try {
            for (String param : url.split("&")) {
                int eq = param.indexOf("=");
                String key = eq > 0 ? URLDecoder.decode(param.substring(0, eq), "UTF-8") : param;
                String value = eq > 0 && param.length() > eq + 1 ? URLDecoder.decode(param.substring(eq + 1), "UTF-8") : null;
                map.put(key, value);
            }
        } catch (UnsupportedEncodingException ignored) {}
        return map;
    }

    /**
     * Success callback for doSearch. query is the searched text or token query, or null after a
     * reverse geocode, and results are the places returned.
     */
    interface AfterSearch {
        void run(String query, List<Place> results);
    }
    /**
     * Resolves a search string to places, answers with a JSON array of locations, and then calls
     * fn if it is given. A null or empty string fails with InvalidArgument. A string containing
     * '&' is parsed as a structured location, and anything else goes to a free-text search. A
     * failed or empty API result maps to NO_RESULTS_FOUND, and a JSON error maps to
     * INVALID_LOCATION_STRING.
     */
    private void doSearch(int requestID,
                          String searchString,
                          ServiceRequest serviceRequest,
                          IServiceResponseNotification responseNotificationObject,
                          AfterSearch fn) {
        if (searchString == null || searchString.length() == 0) {
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, null);
        }
        else if (searchString.contains("&")) {
            Location loc = Location.fromLocationString(searchString);
            GeoPoint geo = loc.geoPoint;
            // The coordinates are used only when both are non-zero; a location with either
            // component exactly 0 falls through to the name and address token query.
            if (geo.longitude != 0 && geo.latitude != 0) {
                // Reverse-geocodes the point, with both components cast to float, and answers with
                // a one-element array. fn then gets a null query, which showDestination reads as
                // "show this one place on the map".
                mAPI.getAddressAtLonLat((float) geo.longitude, (float) geo.latitude, (status, result) -> {
                    Place data = (Place) result;
                    if (status != 0) {
                        ServiceResponse nRM = generateResponseForError("NO_RESULTS_FOUND", requestID);
                        responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.NotAvailable, nRM);
                    } else {
                        try {
                            JSONArray locations = new JSONArray();
                            locations.put(0, Location.toJSON(Location.fromGeoAddress(data)));
                            String jsonString = locations.toString();
                            ServiceResponse nRM = new ServiceResponse();
                            nRM.c(requestID);
                            nRM.d(jsonString.getBytes());

                            responseNotificationObject.onResponseReceived(serviceRequest, nRM);
                            if (fn != null) fn.run(null, Collections.singletonList(data));
                        } catch (JSONException ex) {
                            ServiceResponse nRM = generateResponseForError("INVALID_LOCATION_STRING", requestID);
                            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.NotAvailable, nRM);
                        }
                    }

                });
            } else {
                // The token query is built by hand from the non-empty name and address. Example:
                // name "Cafe" and address "Main St" give {"POI":"Cafe","street":"Main St"}, only
                // an address gives {"street":"Main St"}, and neither gives {}. The length check
                // adds a comma only after a POI entry.
                StringBuilder query = new StringBuilder();
                query.append("{");
                if (!loc.name.isEmpty()) {
                    query.append("\"POI\":");
                    query.append('"').append(loc.name).append('"');
                }
                if (!loc.address.isEmpty()) {
                    if (query.length() > 1) query.append(',');
                    query.append("\"street\":");
                    query.append('"').append(loc.address).append('"');
                }
                query.append("}");

                // The token search is capped at 30 results. A non-zero status, or an empty result
                // list, is reported as NO_RESULTS_FOUND.
                mAPI.tokenSearch(query.toString(), 30, false, (status, data) -> {
                    if (status != 0 || data.size() == 0) {
                        ServiceResponse nRM = generateResponseForError("NO_RESULTS_FOUND", requestID);
                        responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.NotAvailable, nRM);
                    } else {
                        try {
                            JSONArray locations = new JSONArray();
                            for (int i = 0; i < data.size(); i++) {
                                Place srLoc = data.get(i);
                                locations.put(i, Location.toJSON(Location.fromGeoAddress(srLoc)));
                            }
                            String jsonString = locations.toString();
                            ServiceResponse nRM = new ServiceResponse();
                            nRM.c(requestID);
                            nRM.d(jsonString.getBytes());

                            responseNotificationObject.onResponseReceived(serviceRequest, nRM);
                            // fn receives the token query JSON here, not the original search
                            // string.
                            if (fn != null) fn.run(query.toString(), data);
                        } catch (JSONException ex) {
                            ServiceResponse nRM = generateResponseForError("INVALID_LOCATION_STRING", requestID);
                            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.NotAvailable, nRM);
                        }
                    }
                });
            }
        }
        else {
            // Free-text search capped at 50 results. fn receives the search string unchanged, so
            // showDestination shows the search results for it.
            mAPI.search(searchString, "", 50, false, (status, data) -> {
                if (status != 0 || data.size() == 0) {
                    ServiceResponse nRM = generateResponseForError("NO_RESULTS_FOUND", requestID);
                    responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.NotAvailable, nRM);
                } else {
                    try {
                        JSONArray locations = new JSONArray();
                        for (int i = 0; i < data.size(); i++) {
                            Place srLoc = data.get(i);
                            locations.put(i, Location.toJSON(Location.fromGeoAddress(srLoc)));
                        }
                        String jsonString = locations.toString();
                        ServiceResponse nRM = new ServiceResponse();
                        nRM.c(requestID);
                        nRM.d(jsonString.getBytes());
                        responseNotificationObject.onResponseReceived(serviceRequest, nRM);

                        if (fn != null) fn.run(searchString, data);
                    } catch (JSONException ex) {
                        ServiceResponse nRM = generateResponseForError("INVALID_LOCATION_STRING", requestID);
                        responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.NotAvailable, nRM);
                    }
                }
            });
        }
    }

    /**
     * Handles GET destinations by taking searchString from the query of the raw path. Example:
     * "/destinations?searchString=Main%20St" searches for "Main St". A path with no '?' fails with
     * InvalidArgument, and a missing parameter gives null, which doSearch rejects the same way.
     * The matches are only answered, not shown.
     */
    private void startSearch(int requestID,
                             String resourcePath,
                             ServiceRequest serviceRequest,
                             IServiceResponseNotification responseNotificationObject)
    {
        if(checkCanceled(requestID))
        {
            return;
        }
        int idx = resourcePath.indexOf('?');
        if(idx < 0)
        {
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, null);
            return;
        }
        String params = resourcePath.substring(idx + 1);
        Map<String, String> paramsMap = convertUrlParamsToMap(params);
        String searchString = paramsMap.get("searchString");
        doSearch(requestID, searchString, serviceRequest, responseNotificationObject, null);
    }

    /**
     * Handles POST destinations by reading searchString from a JSON body and answering like a GET.
     * It then also calls showSearchResults with the query, or showOnMap with the single place
     * found by a reverse geocode.
     */
    private void showDestination(int requestID,
                                 ServiceRequest serviceRequest,
                                 IServiceResponseNotification responseNotificationObject)
    {
        if(checkCanceled(requestID))
        {
            return;
        }

        JSONObject jo;
        try {
            // The body is decoded with the platform default charset. A body that is not a JSON
            // object fails with InvalidArgument, and a missing key becomes "", which doSearch
            // rejects.
            String params = new String(serviceRequest.b());
            jo = new JSONObject(params);
        } catch (JSONException e) {
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, null);
            return;
        }

        String searchString = jo.optString("searchString", "");
        doSearch(requestID, searchString, serviceRequest, responseNotificationObject, (query, results) -> {
            if (query != null) {
                mAPI.showSearchResults(query, null);
            } else {
                mAPI.showOnMap(results.get(0), null);
            }
        });
    }

    /**
     * Answers with a route summary: the first place is the origin, the last is the destination,
     * and the places between are waypoints, plus one route entry with the given ID. Example:
     * places [A, B, C, D] give origin A, destination D and waypoints [B, C]; with two places the
     * waypoints key is left out. The traffic duration repeats totalTime and routeType is fixed.
     * The route needs at least one place, and a single place serves as both origin and
     * destination.
     */
    private void sendRouteInformation(int requestID,
                              ServiceRequest serviceRequest,
                              IServiceResponseNotification responseNotificationObject,
                              Route mRoute,
                              String routeID)
    {
        Place srFrom = mRoute.places.get(0);
        Place srTo = mRoute.places.get(mRoute.places.size() - 1);
        ArrayList<Place> wayPoints = new ArrayList<>();
        for(int i = 1; i < mRoute.places.size() - 1; ++i)
        {
            wayPoints.add(mRoute.places.get(i));
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("origin", Location.jsonFromGeoAddress(srFrom));
            jo.put("destination", Location.jsonFromGeoAddress(srTo));

            if(wayPoints.size() > 0)
            {
                JSONArray waypointsData = new JSONArray();
                for(int i = 0; i < wayPoints.size(); ++i)
                {
                    Place srWayPoint = wayPoints.get(i);
                    JSONObject waypointData = Location.jsonFromGeoAddress(srWayPoint);
                    waypointsData.put(i, waypointData);
                }
                jo.put("waypoints", waypointsData);
            }

            JSONArray routes = new JSONArray();
            JSONObject route = new JSONObject();
            route.put("routeID", routeID);
            route.put("routeDistance", mRoute.totalDistance);
            route.put("routeDuration", mRoute.totalTime);
            route.put("routeDurationWithTraffic", mRoute.totalTime);
            route.put("routeType", "FASTEST");
            routes.put(0, route);
            jo.put("routes", routes);

            ServiceResponse nRM = new ServiceResponse();
            nRM.c(requestID);
            nRM.d(jo.toString().getBytes());

            responseNotificationObject.onResponseReceived(serviceRequest, nRM);

        } catch (JSONException e) {
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, null);
        }
    }

    /**
     * Answers with one leg per subtrip, where leg i runs from places[i] to places[i+1] and carries
     * its maneuvers. There must be exactly one subtrip per pair of consecutive places, so 3 places
     * need 2 subtrips; any other count fails with NO_ROUTES_CALCULATED.
     */
    private void sendRouteInstructions(int requestID,
                               ServiceRequest serviceRequest,
                               IServiceResponseNotification responseNotificationObject,
                               Route mRoute)
    {
        if(mRoute.subtrips.size() != mRoute.places.size() - 1)
        {
            ServiceResponse nRM = generateResponseForError("NO_ROUTES_CALCULATED", requestID);
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
            return;
        }
        try
        {
            JSONObject routeInstructions = new JSONObject();
            JSONArray routeLegs = new JSONArray();
            for(int i = 0; i < mRoute.subtrips.size(); ++i)
            {
                Place srFrom = mRoute.places.get(i);
                Place srTo = mRoute.places.get(i + 1);
                Route.Subtrip subtripData = mRoute.subtrips.get(i);

                JSONObject routeLegData = new JSONObject();
                routeLegData.put("travelDistance", subtripData.distance);
                routeLegData.put("travelDuration", subtripData.duration);
                routeLegData.put("startLocation", Location.jsonFromGeoAddress(srFrom));
                routeLegData.put("endLocation", Location.jsonFromGeoAddress(srTo));

                JSONArray maneuvers = new JSONArray();
                for(int j = 0; j < subtripData.advices.size(); ++j)
                {
                    NavAdvice data = subtripData.advices.get(j);
                    // Each maneuver is built together with the preceding advice of the same leg,
                    // and the first advice of every leg gets null.
                    NavAdvice prev = j == 0 ? null : subtripData.advices.get(j - 1);
                    Maneuver maneuver = Maneuver.fromAdvice(data, prev);

                    JSONObject maneuverData = Maneuver.toJSON(maneuver);
                    maneuvers.put(j, maneuverData);
                }
                routeLegData.put("maneuvers", maneuvers);
                routeLegs.put(i, routeLegData);
            }

            routeInstructions.put("routeLegs", routeLegs);

            ServiceResponse nRM = new ServiceResponse();
            nRM.c(requestID);
            nRM.d(routeInstructions.toString().getBytes());
            responseNotificationObject.onResponseReceived(serviceRequest, nRM);
        } catch (JSONException je) {
            Log.e(TAG, "JSON exception", je);
            // Unlike the other handlers, a JSON failure here is logged and reported as
            // SE_ServiceErrorFatal.
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.SE_ServiceErrorFatal, null);
        }
    }

    /**
     * Handles GET route/<id> with an optional instructions or preview suffix; <id> may be
     * "default" to mean the active route.
     */
    private void getRouteInformation(int requestID,
                             String resourcePath,
                             ServiceRequest serviceRequest,
                             IServiceResponseNotification responseNotificationObject)
    {
        if(checkCanceled(requestID))
        {
            return;
        }

        // This check runs before the path is parsed, so an empty store reports
        // NO_ROUTES_CALCULATED even for a malformed path or an unknown ID.
        if(mRouteMap.size() == 0)
        {
            ServiceResponse nRM = generateResponseForError("NO_ROUTES_CALCULATED", requestID);
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
            return;
        }

        // Components come from the raw resourcePath less its query, not the normalized one, so
        // index 1 is the route ID only when the path has no leading '/'. Example:
        // "route/3/instructions" gives ["route","3","instructions"], while "/route/3" gives
        // ["","route","3"].
        String[] resourceNameComponents = resourcePath.split("\\?")[0].split("/");
        int resourceComponentsCount = resourceNameComponents.length;
        if(resourceComponentsCount < 2)
        {
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, null);
            return;
        }
        // An ID that cannot be parsed gives -1. Any ID not in mRouteMap fails with
        // INVALID_ROUTE_ID, including a deleted ID and "default" before any route is active.
        int routeID = parseRouteID(resourceNameComponents[1]);
        Route mRoute = mRouteMap.get(routeID);
        if(mRoute == null)
        {
            ServiceResponse nRM = generateResponseForError("INVALID_ROUTE_ID", requestID);
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
            return;
        }

        // "route/<id>" returns the summary. A third component picks a sub-resource: "instructions"
        // sends the legs, "preview" is refused with ACCESS_DENIED and any other fails.
        if(resourceComponentsCount == 2)
        {
            // The summary carries the numeric ID even when "default" was requested.
            sendRouteInformation(requestID, serviceRequest, responseNotificationObject, mRoute, routeID + "");
            return;
        }

        String command = resourceNameComponents[2];
        if(command.equals("instructions"))
        {
            sendRouteInstructions(requestID, serviceRequest, responseNotificationObject, mRoute);
        }
        else if(command.equals("preview"))
        {
            ServiceResponse nRM = generateResponseForError("ACCESS_DENIED", requestID);
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
        }
        else
        {
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, null);
        }
    }

    /**
     * Handles DELETE route/<id> by removing the stored route and answering {"routeID":"<id>"} with
     * the numeric ID. mActiveRouteID is left unchanged, so after the active route is deleted,
     * "default" lookups fail with INVALID_ROUTE_ID. No navigation API call is made.
     */
    private void deleteRoute(int requestID,
                             String resourcePath,
                             ServiceRequest serviceRequest,
                             IServiceResponseNotification responseNotificationObject)
    {
        if(checkCanceled(requestID))
        {
            return;
        }

        if(mRouteMap.size() == 0)
        {
            ServiceResponse nRM = generateResponseForError("NO_ROUTES_CALCULATED", requestID);
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
            return;
        }

        int routeID = -1;
        // The leading '/' is not stripped here either: "route/5" gives "5" at index 1, while
        // "/route/5" gives "route" there, which parses to -1.
        String[] resourceNameComponents = resourcePath.split("/");
        int resourceComponentsCount = resourceNameComponents.length;
        if(resourceComponentsCount >= 2 )
        {
            routeID = parseRouteID(resourceNameComponents[1]);
        }

        Route mRoute = mRouteMap.get(routeID);
        if(mRoute == null)
        {
            ServiceResponse nRM = generateResponseForError("INVALID_ROUTE_ID", requestID);
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
            return;
        }

        mRouteMap.delete(routeID);

        ServiceResponse nRM = new ServiceResponse();
        nRM.c(requestID);
        nRM.d(("{\"routeID\":\"" + routeID + "\"}").getBytes());
        responseNotificationObject.onResponseReceived(serviceRequest, nRM);
    }

    /**
     * Handles POST route. It builds a place list from the body's origin, waypoints and
     * destination, asks the API to set that route and, on success, stores it under a new ID, makes
     * it active and answers with its summary. Example:
     * {"origin":"","waypoints":["w"],"destination":"d"} gives places [null, w, d].
     */
    private void calculateRoute(int requestID,
                                ServiceRequest serviceRequest,
                                IServiceResponseNotification responseNotificationObject)
    {
        if(checkCanceled(requestID))
        {
            return;
        }

        try {
            List<Place> places = new ArrayList<>();

            String params = new String(serviceRequest.b());
            JSONObject jo = new JSONObject(params);

            String s = jo.optString("origin", "");
            // An empty or missing origin adds null so the first slot is kept; empty waypoint
            // strings are skipped, and a missing destination adds nothing.
            if (s.isEmpty()) {
                places.add(null);
            } else {
                Location loc = Location.fromLocationString(s);
                places.add(Location.toGeoAddress(loc));
            }
            JSONArray waypoints = jo.optJSONArray("waypoints");
            if (waypoints != null) {
                for (int i = 0; i < waypoints.length(); i++) {
                    String ss = waypoints.optString(i);
                    if (ss != null && !ss.isEmpty()) {
                        Location loc = Location.fromLocationString(ss);
                        places.add(Location.toGeoAddress(loc));
                    }
                }
            }
            s = jo.optString("destination", "");
            if (!s.isEmpty()) {
                Location loc = Location.fromLocationString(s);
                places.add(Location.toGeoAddress(loc));
            }

            // A non-zero status gives ROUTE_CALC_FAILED. The cast to Route happens before the
            // status check, but the route is used only on success.
            mAPI.setRoute(places, (status, data) -> {
                Route mRoute = (Route)data;
               if (status != 0) {
                    ServiceResponse nRM = generateResponseForError("ROUTE_CALC_FAILED", requestID);
                    responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
               } else {
                   // mActiveRouteID is set inside the API callback, so "default" points to the new
                   // route only after the calculation has succeeded.
                   mActiveRouteID = getNextRouteID(mRoute);
                   int routeID = mActiveRouteID;
                   sendRouteInformation(requestID, serviceRequest, responseNotificationObject, mRoute, routeID + "");
               }
            });
        } catch (JSONException ex) {
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, null);
        }
    }

    /**
     * Pushes a guidance event to handlers of the "guidance" path when the listener reports a
     * route. The flags are tested in order: isActive picks the first string, then isCompleted
     * picks GUIDANCE_FINISHED, and otherwise GUIDANCE_CANCELED is sent. Example payload:
     * {"guidanceEvent":"GUIDANCE_FINISHED"}.
     */
    private void sendRouteNotification(Route mRoute) {
        ArrayList<IServiceNotificationHandler> handlers;
        // Same copy-under-lock pattern as in sendAdviceNotification.
        synchronized (this) {
            ArrayList<IServiceNotificationHandler> arrayList = mNotificationHandlers.get(guidanceNotificationPath);
            if (arrayList != null) {
                handlers = new ArrayList<>(arrayList);
            } else {
                handlers = new ArrayList<>();
            }
        }
        if (handlers.size() == 0) {
            return;
        }

        String guidanceEvent = mRoute.isActive ? "GUIDANCE_STATED" : mRoute.isCompleted ? "GUIDANCE_FINISHED" : "GUIDANCE_CANCELED";
        String jsonString = String.format(Locale.US, "{\"guidanceEvent\":\"%s\"}", guidanceEvent);
        byte[] payload = jsonString.getBytes();

        for (IServiceNotificationHandler h : handlers) {
            h.g("/" + guidanceNotificationPath, payload);
        }
    }

    /**
     * Starts guidance on an already-set route. With simulation, startDemo(true) answers
     * GUIDANCE_SIMULATION_STARTED and sends no route notification; otherwise startNavigation
     * answers GUIDANCE_STARTED. Both send routeID as a string, and a non-zero status fails with
     * NO_ROUTES_CALCULATED.
     */
    private void startGuidance(int requestID,
                        ServiceRequest serviceRequest,
                        IServiceResponseNotification responseNotificationObject,
                        int routeID,
                        boolean simulation)
    {
        if (simulation) {
            mAPI.startDemo(true, status -> {
                if (status != 0) {
                    ServiceResponse nRM = generateResponseForError("NO_ROUTES_CALCULATED", requestID);
                    responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
                } else {
                    ServiceResponse nRM = new ServiceResponse();
                    nRM.c(requestID);
                    String strJSON = "{" + "\"routeID\":\"" + routeID + "\"," + "\"guidanceAction\":\"GUIDANCE_SIMULATION_STARTED\"}";
                    nRM.d(strJSON.getBytes());
                    responseNotificationObject.onResponseReceived(serviceRequest, nRM);
                }
            });
        } else {
            mAPI.startNavigation(status -> {
                // Sent before the response with status false, so route-path handlers get
                // ROUTE_FINISHED on success and ROUTE_FAILED on failure.
                sendRouteStatusNotification(routeID, status, false);
                if (status != 0) {
                    ServiceResponse nRM = generateResponseForError("NO_ROUTES_CALCULATED", requestID);
                    responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
                } else {
                    ServiceResponse nRM = new ServiceResponse();
                    nRM.c(requestID);
                    String strJSON = "{" + "\"routeID\":\"" + routeID + "\"," + "\"guidanceAction\":\"GUIDANCE_STARTED\"}";
                    nRM.d(strJSON.getBytes());
                    responseNotificationObject.onResponseReceived(serviceRequest, nRM);
                }
            });
        }
    }
    /**
     * Pushes a route event for the given route ID to handlers registered on the "route" path.
     */
    private void sendRouteStatusNotification(int routeID, int statusCode, boolean status) {
        ArrayList<IServiceNotificationHandler> handlers;
        synchronized (this) {
            ArrayList<IServiceNotificationHandler> arrayList = mNotificationHandlers.get(routeNotificationPath);
            if (arrayList != null) {
                handlers = new ArrayList<>(arrayList);
            } else {
                handlers = new ArrayList<>();
            }
        }
        if (handlers.size() == 0) {
            return;
        }
        // A non-zero statusCode wins over status: failure gives ROUTE_FAILED, otherwise status picks
        // SELECTED or FINISHED. Example payload: {"routeEvent":"ROUTE_SELECTED","routeID":3}. Here
        // routeID is a JSON number, while responses send it as a string.
        String routeEvent = statusCode != 0 ? "ROUTE_FAILED" : status ? "ROUTE_SELECTED" : "ROUTE_FINISHED";
        String jsonString = String.format(Locale.US, "{\"routeEvent\":\"%s\",\"routeID\":%d}", routeEvent, routeID);
        byte[] payload = jsonString.getBytes();

        for (IServiceNotificationHandler h : handlers) {
            h.g("/" + routeNotificationPath, payload);
        }
    }

    /**
     * Handles POST guidance. It picks the route from the body's routeID, where an absent ID means
     * "default", makes that route active if it is not already, then starts guidance, simulated
     * when simulationMode is true. Example: with route 2 active, {"routeID":"3"} makes 3 active
     * and sets its places again through setRoute, while {} starts route 2 directly.
     */
    private void startRoute(int requestID,
                            ServiceRequest serviceRequest,
                            IServiceResponseNotification responseNotificationObject)
    {
        if(checkCanceled(requestID))
        {
            return;
        }

        // Rejects the request before parsing the body when no route has been calculated.
        if(mRouteMap.size() == 0)
        {
            ServiceResponse nRM = generateResponseForError("NO_ROUTES_CALCULATED", requestID);
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
            return;
        }

        JSONObject jo;
        try {
            String params = new String(serviceRequest.b());
            jo = new JSONObject(params);
        } catch (JSONException e) {
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, null);
            return;
        }

        // optString turns a numeric value into text, so both 3 and "3" parse to route 3.
        String routeIDStr = jo.optString("routeID", "default");
        int routeID = parseRouteID(routeIDStr);
        Route mRoute = mRouteMap.get(routeID);
        if(mRoute == null)
        {
            ServiceResponse nRM = generateResponseForError("INVALID_ROUTE_ID", requestID);
            responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
            return;
        }

        boolean simulation = jo.optBoolean("simulationMode", false);
        // mActiveRouteID changes before setRoute reports back, and it stays changed if setRoute
        // fails.
        if(routeID != mActiveRouteID) {
            mActiveRouteID = routeID;
            mAPI.setRoute(mRoute.places, (status, data) -> {
                // The status notification is sent whether or not setRoute succeeded. A non-zero
                // status yields ROUTE_FAILED and zero yields ROUTE_SELECTED.
                sendRouteStatusNotification(mActiveRouteID, status, true);
                if (status != 0) {
                    ServiceResponse nRM = generateResponseForError("NO_ROUTES_CALCULATED", requestID);
                    responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
                } else {
                    startGuidance(requestID, serviceRequest, responseNotificationObject, routeID, simulation);
                }
            });
        } else {
            // When the requested route is already active, setRoute is skipped and ROUTE_SELECTED
            // is sent right away.
            sendRouteStatusNotification(mActiveRouteID, 0, true);
            startGuidance(requestID, serviceRequest, responseNotificationObject, routeID, simulation);
        }
    }

    /**
     * Handles DELETE guidance by ending navigation through the API and answering
     * {"routeID":"default"}; a non-zero status fails with NO_ACTIVE_GUIDANCE. The stored routes
     * and the active ID are kept.
     */
    private void stopRoute(int requestID,
                           ServiceRequest serviceRequest,
                           IServiceResponseNotification responseNotificationObject)
    {
        if(checkCanceled(requestID))
        {
            return;
        }
        mAPI.endNavigation(status -> {
            if (status != 0) {
                ServiceResponse nRM = generateResponseForError("NO_ACTIVE_GUIDANCE", requestID);
                responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
            } else {
                ServiceResponse nRM = new ServiceResponse();
                nRM.c(requestID);
                nRM.d("{\"routeID\":\"default\"}".getBytes());
                responseNotificationObject.onResponseReceived(serviceRequest, nRM);
            }
        });
    }

    /**
     * Handles GET guidance/currentRoute by fetching the active route from the API, not from
     * mRouteMap, and answering its summary with routeID "default".
     */
    private void getCurrentRouteInformation(int requestID,
                         ServiceRequest serviceRequest,
                         IServiceResponseNotification responseNotificationObject)
    {
        if(checkCanceled(requestID))
        {
            return;
        }

        mAPI.getActiveRoute((status, data) -> {
            Route mRoute = (Route)data;

            if (status != 0) {
                ServiceResponse nRM = generateResponseForError("NO_ACTIVE_GUIDANCE", requestID);
                responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
            } else {
                sendRouteInformation(requestID, serviceRequest, responseNotificationObject, mRoute, "default");
            }
        });
    }

    /**
     * Handles GET guidance/travelInfo by answering the ETA, remaining distance and remaining
     * duration of the API's active route. It uses the same ETA arithmetic as makeManeuverInfo but
     * has no traffic duration field.
     */
    private void getTravelInfo(int requestID,
                               ServiceRequest serviceRequest,
                               IServiceResponseNotification responseNotificationObject)
    {
        if(checkCanceled(requestID))
        {
            return;
        }

        mAPI.getActiveRoute((status, data) -> {
            Route mRoute = (Route)data;

            if (status != 0) {
                ServiceResponse nRM = generateResponseForError("NO_ACTIVE_GUIDANCE", requestID);
                responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
            } else {
                try {
                    JSONObject jo = new JSONObject();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Date date = Date.from(Instant.now().plusSeconds(mRoute.timeToGo));
                        jo.put("eta", toW3CDate(date));
                    } else {
                        Date now = new Date();
                        Date then = new Date();
                        then.setTime(now.getTime() + mRoute.timeToGo * 1000L);
                        jo.put("eta", toW3CDate(then));
                    }
                    jo.put("remainingDistance", mRoute.distanceToGo);
                    jo.put("remainingDuration", mRoute.timeToGo);
                    ServiceResponse nRM = new ServiceResponse();
                    nRM.c(requestID);
                    nRM.d(jo.toString().getBytes());
                    responseNotificationObject.onResponseReceived(serviceRequest, nRM);
                } catch (JSONException ex) {
                    responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, null);
                }
            }
        });
    }

    /**
     * Handles GET guidance/maneuverInfo by fetching the current advice and answering with the same
     * JSON the push notification carries. A non-zero status or null advice gives
     * NO_ACTIVE_GUIDANCE, and a null from makeManeuverInfo fails with InvalidArgument and no body.
     */
    private void getManeuverInfo(int requestID,
                                 ServiceRequest serviceRequest,
                                 IServiceResponseNotification responseNotificationObject)
    {
        if(checkCanceled(requestID))
        {
            return;
        }

        mAPI.getCurrentAdvice((status, data) -> {
            NavAdvice tripData = (NavAdvice)data;
            if (status != 0 || tripData == null) {
                ServiceResponse nRM = generateResponseForError("NO_ACTIVE_GUIDANCE", requestID);
                responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, nRM);
            } else {
                String jsonData = makeManeuverInfo(tripData);
                if (jsonData == null) {
                    responseNotificationObject.onRequestFailed(serviceRequest, EServiceErrorCode.InvalidArgument, null);
                } else {
                    ServiceResponse nRM = new ServiceResponse();
                    nRM.c(requestID);
                    nRM.d(jsonData.getBytes());
                    responseNotificationObject.onResponseReceived(serviceRequest, nRM);
                }
            }
        });
    }

    /**
     * Builds the error body {"errorCode":"<err>"} for the request. err is inserted without
     * escaping, and every caller here passes a fixed code such as NO_ROUTES_CALCULATED.
     */
    protected ServiceResponse generateResponseForError(String err, int requestID) {
        ServiceResponse nRM;
        nRM = new ServiceResponse();
        String strJson = "{" + "\"errorCode\":\"" + err + "\"" + "}";
        nRM.d(strJson.getBytes());
        nRM.c(requestID);
        return  nRM;
    }

    }
