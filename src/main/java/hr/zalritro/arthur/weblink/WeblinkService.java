/*
 * Serves a set of URL paths over a navigation engine: destination search, route calculation, route
 * lookup and deletion, guidance start and stop, and travel and maneuver info. onProcessRequest
 * issues a request ID, records it as not canceled, and posts the matching worker to mHandler with
 * a 100 ms delay. Each worker first consumes its cancel flag through checkCanceled, then calls the
 * shared NavigationApi asynchronously and answers through IServiceResponseNotification with either
 * a JSON body or an {"errorCode":...} body. Calculated routes are kept in mRouteMap under
 * increasing IDs, and mActiveRouteID is the ID that "default" resolves to. Engine events from
 * mNotificationListener are sent to the handlers registered per path in mNotificationHandlers; the
 * handler list is copied under the instance lock before delivery.
 */
package hr.zalritro.arthur.weblink;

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

import h0.Advice;
import h0.Environment;
import h0.GeoAddress;
import h0.NavigationApi;
import h0.NotificationListener;
import h0.Route;

import hr.zalritro.arthur.weblink.types.GeoPoint;
import hr.zalritro.arthur.weblink.types.Location;
import hr.zalritro.arthur.weblink.types.Maneuver;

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
 * Implements IServiceHandler. The request, cancel and notification entry points are overrides, and
 * every other method is a private worker reached from them. Instance state is guarded by
 * synchronized (this) where several threads may touch it, but mRouteMap and mActiveRouteID are
 * read and written without the lock.
 */
public class WeblinkService implements IServiceHandler {

    public static final String NAME = "hr.zalritro.geniusmaps.wlservice";
    public static final List<String> PROTOCOLS =
            Arrays.asList("io.wlservice.destination","io.wlservice.navigation");
    /**
     * The three paths are the only keys the constructor puts into mNotificationHandlers. Callers
     * register with or without a leading slash, because normalizePath strips it. Notifications are
     * delivered with "/" put back in front.
     */
    public static final String routeNotificationPath = "route";
    public static final String guidanceNotificationPath = "guidance";
    public static final String adviceNotificationPath = "guidance/maneuverInfo";

    /**
     * Called by doSearch only after a successful response has been sent. searchString is the raw
     * text for a general search, the built JSON query for an address search, and null for a nearby
     * search, where results holds the single place found.
     */
    interface AfterSearch {
        void run(String searchString, List<GeoAddress> results);
    }

    private final static String TAG = "WeblinkService";

    /**
     * Maps each pending request ID to its cancel flag. getNextRequestID adds the entry as false,
     * onCancelRequest flips it to true, and checkCanceled reads and removes it. An entry therefore
     * exists only until its worker starts.
     */
    private final SparseBooleanArray mCancelRequestMap = new SparseBooleanArray();
    /**
     * Handler lists keyed by normalized path; register, unregister and removeAllNotifications
     * change it under the instance lock.
     */
    private final Hashtable<String, ArrayList<IServiceNotificationHandler>> mNotificationHandlers = new Hashtable<>();

    /**
     * Last issued request ID; the first request gets 1 because the counter is incremented before
     * use.
     */
    private int mRequestID = 0;
    /**
     * Starts at 0, and 0 is never a key in mRouteMap, so "default" finds no route until
     * calculateRoute or startRoute sets it. Deleting the active route does not reset it, so
     * "default" then yields INVALID_ROUTE_ID.
     */
    private int mActiveRouteID;
    /**
     * Last issued route ID; IDs start at 1 and are never reused, even after deleteRoute.
     */
    private int mRouteID = 0;
    /**
     * Routes that calculateRoute stored, keyed by the ID from getNextRouteID; entries leave only
     * through deleteRoute.
     */
    private final SparseArray<Route> mRouteMap = new SparseArray<>();

    // Singleton
    private static NavigationApi mAPI;

    /**
     * Creates the engine on first call and keeps it in a static field, so every instance of this
     * class shares one engine. The constructor calls this, which is why the workers and clear()
     * can use mAPI directly.
     */
    static NavigationApi api() {
        if (mAPI == null) {
            mAPI = new NavigationApi(Environment.context, hr.zalritro.arthur.common.Settings.defaults);
            mAPI.setFlags(131072);
        }
        return mAPI;
    }

    /**
     * Receives engine events for this service. Advice events become maneuver-info notifications,
     * and route events become guidance-event notifications. Both skip all work when no handler is
     * registered for their path.
     */
    private final NotificationListener mNotificationListener = new NotificationListener() {
        @Override
        public int getMask() {
            return 3;
        }

        @Override
        public void OnAdvice(@NonNull Advice advice) {
            sendAdviceNotification(advice);
        }

        @Override
        public void OnRoute(@NonNull Route route) {
            sendRouteNotification(route);
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the service. Every
     * worker posted by onProcessRequest therefore runs on that thread, which must have a Looper.
     */
    private final Handler mHandler = new Handler();

    public WeblinkService() {
        // Registers the listener under the "weblink" key that clear() later unregisters; the
        // registration's error callback does nothing.
        api().registerListener("weblink", mNotificationListener, (code, msg) -> { });

        mNotificationHandlers.put(routeNotificationPath, new ArrayList<>());
        mNotificationHandlers.put(guidanceNotificationPath, new ArrayList<>());
        mNotificationHandlers.put(adviceNotificationPath, new ArrayList<>());
    }

    /**
     * Returns the cancel flag and removes the entry in one locked step. A second call for the same
     * ID therefore returns false, because SparseBooleanArray.get defaults to false. Once a worker
     * has called this, onCancelRequest for that ID returns false.
     */
    boolean checkCanceled(int requestID) {
        synchronized (this) {
            boolean canceled = mCancelRequestMap.get(requestID);
            mCancelRequestMap.delete(requestID);

            return canceled;
        }
    }

    /**
     * Only detaches the engine listener. Registered handlers, stored routes and pending requests
     * stay as they are.
     */
    public void clear() {
        mAPI.unregisterListener("weblink", mNotificationListener, code -> {
        });
    }

    /**
     * Reads a JSON body with "origin", "waypoints" and "destination" location strings and builds
     * the engine's point list in that order. For example,
     * {"origin":"","waypoints":["A",""],"destination":"B"} gives [null, A, B]. An empty origin
     * becomes a null first element, while empty waypoints and an empty destination are left out.
     * On success the route is stored under a new ID and made active, and the response carries that
     * ID.
     */
    private void calculateRoute(int requestID, ServiceRequest request, IServiceResponseNotification responseNotification) {
        if (checkCanceled(requestID)) return;

        try {
            List<GeoAddress> points = new ArrayList<>();
            // The body bytes are decoded with the platform default charset before JSON parsing.
            JSONObject json = new JSONObject(new String(request.getRequestBody()));
            String locationString = json.optString("origin", "");

            if (locationString.isEmpty())
                points.add(null);
            else
                points.add(Location.toGeoAddress(Location.fromLocationString(locationString)));

            JSONArray jsonArray = json.optJSONArray("waypoints");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String val = jsonArray.optString(i);
                    if (val != null && !val.isEmpty())
                        points.add(Location.toGeoAddress(Location.fromLocationString(val)));
                }
            }

            locationString = json.optString("destination", "");
            if (!locationString.isEmpty())
                points.add(Location.toGeoAddress(Location.fromLocationString(locationString)));

            // The result arrives asynchronously. A nonzero code answers with ROUTE_CALC_FAILED,
            // and the previous active route stays active.
            mAPI.calculateRoute(points, (code, route) -> {
                if (code != 0) {
                    ServiceResponse response = generateResponseForError("ROUTE_CALC_FAILED", requestID);
                    responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
                } else {
                    // New route
                    mActiveRouteID = getNextRouteID(route);
                    sendRouteInformation(requestID, request, responseNotification, route, "" + mActiveRouteID);
                }
            });
        }
        catch (JSONException e) {
            // A malformed body fails without a response body, unlike engine failures, which carry
            // an errorCode.
            responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, null);
        }
    }

    /**
     * Splits a query string on '&' and each pair at its first '='. Key and value are URL-decoded
     * as UTF-8, so '+' becomes a space. For example, "a=1&b=&c&=x" gives a→"1", b→null, c→null and
     * "=x"→null. A pair without '=' after position 0 is kept raw as a key with a null value. A
     * later duplicate key overwrites the value but keeps the first key's insertion order.
     */
    public static Map<String, String> convertUrlParamsToMap(String url) {
        Map<String, String> result = new LinkedHashMap<>();

        try {
            String[] pairs = url.split("&");
            for (String pair : pairs) {
                int pos = pair.indexOf("=");
                // The ++pos is evaluated only when pos > 0, because of short-circuiting, and it
                // moves pos past the '=' so the value starts after it. For "b=", pos becomes 2,
                // which is not less than the length 2, so the value is null.
                result.put(pos > 0 ? URLDecoder.decode(pair.substring(0, pos), "UTF-8") : pair,
                        (pos > 0 && pair.length() > ++pos ? URLDecoder.decode(pair.substring(pos), "UTF-8") : null));
            }

        } catch (UnsupportedEncodingException ignored) { }

        return result;
    }

    /**
     * Removes one stored route named by the second path segment, either a number or "default" for
     * the active route. The reply echoes the ID as a string, e.g. {"routeID":"3"}. When nothing is
     * stored at all, it answers NO_ROUTES_CALCULATED before looking at the URL.
     */
    private void deleteRoute(int requestID, String url, ServiceRequest request, IServiceResponseNotification responseNotification) {
        if (checkCanceled(requestID)) return;

        if (mRouteMap.size() == 0) {
            ServiceResponse response = generateResponseForError("NO_ROUTES_CALCULATED", requestID);
            responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
            return;
        }

        // -1 is never a valid route ID, so a URL without a numeric ID segment falls through to
        // INVALID_ROUTE_ID.
        int routeID = -1;
        // Expected format "route/<routeID>"
        String[] path = url.split("/");
        if (path.length >= 2) {
            try {
                // A segment that is not "default" and not an integer leaves routeID at -1 through
                // the empty catch.
                routeID = path[1].equals("default") ? mActiveRouteID : Integer.parseInt(path[1]);
            } catch (NumberFormatException e) {
            }
        }

        // Check if routeID is known
        if (mRouteMap.get(routeID) == null) {
            ServiceResponse response = generateResponseForError("INVALID_ROUTE_ID", requestID);
            responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
            return;
        }

        mRouteMap.delete(routeID);

        ServiceResponse response = new ServiceResponse();
        response.setRequestID(requestID);
        String val = "{\"routeID\":\"" + routeID + "\"}";
        response.setResponseBody(val.getBytes());
        responseNotification.onResponseReceived(request, response);
    }

    /**
     * Chooses one of three engine searches. Text without '&' is a general place search capped at
     * 50 results. Text with '&' is parsed as a location string: when both coordinates are nonzero
     * it becomes a nearby search for one place, otherwise an address search capped at 30 results.
     * Successful results are returned as a JSON array of locations, and afterSearch then runs. A
     * null or empty string fails with InvalidArgument and no body.
     */
    private void doSearch(int requestID, String searchString, ServiceRequest request, IServiceResponseNotification responseNotification, AfterSearch afterSearch) {
        if (searchString == null || searchString.length() == 0) {
            responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, null);
        } else {
            if (!searchString.contains("&")) {
                // general search
                mAPI.searchPlaces(searchString, "", 50, false, (code, places) -> {
                    // Starts true so that a nonzero code or an empty result list falls through to
                    // NO_RESULTS_FOUND. The JSON catch returns early so the client never gets both
                    // errors.
                    boolean errorWhileParsing = true;
                    if (code == 0 && places.size() != 0) {
                        try {
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i < places.size(); i++) {
                                jsonArray.put(i, Location.toJSON(Location.fromGeoAddress(places.get(i))));
                            }

                            String stringResponse = jsonArray.toString();
                            ServiceResponse response = new ServiceResponse();
                            response.setRequestID(requestID);
                            response.setResponseBody(stringResponse.getBytes());
                            responseNotification.onResponseReceived(request, response);
                            errorWhileParsing = false;

                            // Runs only after the client has already been answered, so anything
                            // afterSearch does cannot change the response.
                            if (afterSearch != null) {
                                afterSearch.run(searchString, places);
                            }
                        } catch (JSONException e) {
                            ServiceResponse response = generateResponseForError("INVALID_LOCATION_STRING", requestID);
                            responseNotification.onRequestFailed(request, EServiceErrorCode.NotAvailable, response);
                            return;
                        }
                    }
                    if (errorWhileParsing) {
                        ServiceResponse response = generateResponseForError("NO_RESULTS_FOUND", requestID);
                        responseNotification.onRequestFailed(request, EServiceErrorCode.NotAvailable, response);
                    }
                });
            } else {
                // address search
                Location loc = Location.fromLocationString(searchString);
                // Both coordinates must be nonzero. A point with latitude 45.8 and longitude 0,
                // for example, goes to the address search instead.
                if (loc.geoPoint.longitude != 0 && loc.geoPoint.latitude != 0) {
                    // Nearby search
                    mAPI.searchNearby((float) loc.geoPoint.longitude, (float) loc.geoPoint.latitude, (code, place) -> {
                        boolean errorWhileParsing = true;
                        // Only the status code is checked here, because this search yields a
                        // single place rather than a list.
                        if (code == 0) {
                            try {
                                JSONArray jsonArray = new JSONArray();
                                jsonArray.put(0, Location.toJSON(Location.fromGeoAddress(place)));

                                String stringResponse = jsonArray.toString();
                                ServiceResponse response = new ServiceResponse();
                                response.setRequestID(requestID);
                                response.setResponseBody(stringResponse.getBytes());
                                responseNotification.onResponseReceived(request, response);
                                errorWhileParsing = false;

                                if (afterSearch != null) {
                                    // Passing null as the search string tells showDestination's
                                    // callback to use the place itself rather than a name.
                                    afterSearch.run(null, Collections.singletonList(place));
                                }
                            } catch (JSONException e) {
                                ServiceResponse response = generateResponseForError("INVALID_LOCATION_STRING", requestID);
                                responseNotification.onRequestFailed(request, EServiceErrorCode.NotAvailable, response);
                                return;
                            }
                        }

                        if (errorWhileParsing) {
                            ServiceResponse response = generateResponseForError("NO_RESULTS_FOUND", requestID);
                            responseNotification.onRequestFailed(request, EServiceErrorCode.NotAvailable, response);
                        }
                    });
                } else {
                    // Builds a small JSON object from the parsed name and address. A name "Cafe"
                    // with no address gives {"POI":"Cafe"}, both present give
                    // {"POI":"Cafe","street":"Main"}, and both empty give {}.
                    StringBuilder query = new StringBuilder();
                    query.append('{');

                    if (!loc.name.isEmpty()) {
                        query.append("\"POI\":");
                        query.append('\"');
                        query.append(loc.name);
                        query.append('\"');
                    }

                    if (!loc.address.isEmpty()) {
                        if (!loc.name.isEmpty()) {
                            query.append(',');
                        }
                        query.append("\"street\":");
                        query.append('\"');
                        query.append(loc.address);
                        query.append('\"');
                    }
                    query.append('}');

                    mAPI.searchAddress(query.toString(), 30, false, (code, places) -> {
                        boolean errorWhileParsing = true;
                        if (code == 0 && places.size() != 0) {
                            try {
                                JSONArray jsonArray = new JSONArray();

                                for (int i = 0; i < places.size(); i++) {
                                    jsonArray.put(i, Location.toJSON(Location.fromGeoAddress(places.get(i))));
                                }

                                String stringResponse = jsonArray.toString();
                                ServiceResponse response = new ServiceResponse();
                                response.setRequestID(requestID);
                                response.setResponseBody(stringResponse.getBytes());
                                responseNotification.onResponseReceived(request, response);

                                errorWhileParsing = false;
                                if (afterSearch != null) {
                                    // The callback receives the built JSON query rather than the
                                    // caller's original text, so showDestination sets the
                                    // destination by that query.
                                    afterSearch.run(query.toString(), places);
                                }
                            } catch (JSONException e) {
                                ServiceResponse response = generateResponseForError("INVALID_LOCATION_STRING", requestID);
                                responseNotification.onRequestFailed(request, EServiceErrorCode.NotAvailable, response);
                                return;
                            }
                        }
                        if (errorWhileParsing) {
                            ServiceResponse response = generateResponseForError("NO_RESULTS_FOUND", requestID);
                            responseNotification.onRequestFailed(request, EServiceErrorCode.NotAvailable, response);
                        }
                    });
                }
            }
        }
    }

    /**
     * Reports the engine's current route, not a stored one, so the reply's routeID is the literal
     * "default" rather than a number.
     */
    private void getCurrentRouteInformation(int requestID, ServiceRequest request, IServiceResponseNotification responseNotification) {
        if (checkCanceled(requestID)) return;

        mAPI.getRoute((status, route) -> {
            if (status != 0) {
                ServiceResponse response = generateResponseForError("NO_ACTIVE_GUIDANCE", requestID);
                responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
            } else {
                sendRouteInformation(requestID, request, responseNotification, route, "default");
            }
        });
    }

    /**
     * A nonzero status or a null advice means no guidance is running. A null from makeManeuverInfo
     * means building the JSON failed and is answered without a body.
     */
    private void getManeuverInfo(int requestID, ServiceRequest request, IServiceResponseNotification responseNotification) {
        if (checkCanceled(requestID)) return;

        mAPI.getAdvice((status, advice) -> {
            if (status != 0 || advice == null) {
                ServiceResponse response = generateResponseForError("NO_ACTIVE_GUIDANCE", requestID);
                responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
            } else {
                String val = makeManeuverInfo(advice);

                if (val == null) {
                    responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, null);
                    return;
                }

                ServiceResponse response = new ServiceResponse();
                response.setRequestID(requestID);
                response.setResponseBody(val.getBytes());
                responseNotification.onResponseReceived(request, response);
            }
        });
    }

    /**
     * Accepts only IDs that were issued (1 up to mRequestID) and whose worker has not yet run,
     * which is when checkCanceled has not removed the entry. For example, request 5 canceled
     * within the 100 ms posting delay returns true, and its worker then returns without any
     * response. The same call after the worker has started returns false.
     */
    @Override
    public synchronized boolean onCancelRequest(int requestID) {

        boolean result = false;

        if (requestID > 0 && requestID <= mRequestID && mCancelRequestMap.indexOfKey(requestID) >= 0) {
            mCancelRequestMap.put(requestID, true);
            result = true;
        }

        return result;
    }

    /**
     * Locked so that concurrent onProcessRequest calls get distinct IDs and each ID's cancel entry
     * exists before the ID is returned.
     */
    private synchronized int getNextRequestID() {
        mRequestID++;
        mCancelRequestMap.put(mRequestID, false);

        return mRequestID;
    }

    /**
     * Stores the route before returning its ID, so the caller can use the ID right away. The first
     * route gets 1.
     */
    private synchronized int getNextRouteID(Route route) {
        mRouteID++;
        mRouteMap.put(mRouteID, route);

        return mRouteID;
    }

    /**
     * Strips any query, then resolves the second segment to a stored route. The accepted forms are
     * "route/<id>", which gives the summary, and "route/<id>/instructions", which gives the legs
     * and maneuvers. "preview" is refused with ACCESS_DENIED and any other third segment fails
     * without a body. For example, "route/2/instructions?x=1" splits to
     * ["route","2","instructions"]. Segments after the third are ignored.
     */
    private void getRouteInformation(int requestID, String url, ServiceRequest request, IServiceResponseNotification responseNotification) {
        if (checkCanceled(requestID)) return;

        if (mRouteMap.size() == 0) {
            ServiceResponse response = generateResponseForError("NO_ROUTES_CALCULATED", requestID);
            responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
            return;
        }

        // Expected: route/<routeID>
        //           route/<routeID>/preview
        //           route/<routeID>/instructions
        String[] path = url.split("\\?")[0].split("/");
        if (path.length < 2) {
            // Invalid url
            responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, null);
            return;
        }

        // Extract route ID
        int routeID;
        try {
            // "default" maps to mActiveRouteID. A non-numeric segment becomes -1, which is never a
            // stored key, so it ends in INVALID_ROUTE_ID.
            routeID = path[1].equals("default") ? mActiveRouteID : Integer.parseInt(path[1]);
        } catch (NumberFormatException e) {
            routeID = -1;
        }
        Route route = mRouteMap.get(routeID);

        if (route == null) {
            // Check if routeID is known
            ServiceResponse response = generateResponseForError("INVALID_ROUTE_ID", requestID);
            responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
        } else if (path.length == 2) {
            sendRouteInformation(requestID, request, responseNotification, route, "" + routeID);
        } else {
            String action = path[2];
            if (action.equals("instructions")) {
                sendRouteInstructions(requestID, request, responseNotification, route);
            } else if (action.equals("preview")) {
                ServiceResponse response = generateResponseForError("ACCESS_DENIED", requestID);
                responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
            } else {
                responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, null);
            }
        }
    }

    /**
     * Builds ETA, remaining distance and remaining duration from the engine's current route. The
     * ETA is the current time plus remainingDuration seconds. For example, remainingDuration 600
     * gives an ETA ten minutes from now, formatted by toW3CDate.
     */
    private void getTravelInfo(int requestID, ServiceRequest request, IServiceResponseNotification responseNotification) {
        if (checkCanceled(requestID)) return;

        mAPI.getRoute((status, route) -> {
            if (status != 0) {
                ServiceResponse response = generateResponseForError("NO_ACTIVE_GUIDANCE", requestID);
                responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
            } else {
                try {
                    JSONObject jsonResponse = new JSONObject();

                    String eta;
                    // java.time.Instant exists only from API 26 (O). Older devices get the same
                    // instant by adding remainingDuration × 1000 ms to the current Date.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Instant instant = Instant.now().plusSeconds(route.remainingDuration);
                        Date date = Date.from(instant);
                        eta = toW3CDate(date);
                    } else {
                        Date date = new Date();
                        Date calculate_date = new Date();
                        calculate_date.setTime(date.getTime() + route.remainingDuration * 1000L);
                        eta = toW3CDate(calculate_date);
                    }

                    jsonResponse.put("eta", eta);
                    jsonResponse.put("remainingDistance", route.remainingDistance);
                    jsonResponse.put("remainingDuration", route.remainingDuration);

                    ServiceResponse response = new ServiceResponse();
                    response.setRequestID(requestID);
                    response.setResponseBody(jsonResponse.toString().getBytes());
                    responseNotification.onResponseReceived(request, response);

                } catch (JSONException e) {
                    responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, null);
                }
            }
        });
    }

    /**
     * Builds the body shared by every error reply, {"errorCode":"<code>"}, and stamps it with the
     * request ID so the client can match it.
     */
    protected ServiceResponse generateResponseForError(String errorCode, int requestID) {
        ServiceResponse response = new ServiceResponse();
        String jsonMsg = "{\"errorCode\":\"" + errorCode + "\"}";
        response.setResponseBody(jsonMsg.getBytes());
        response.setRequestID(requestID);
        return response;
    }

    /**
     * Builds the maneuver-info JSON for both the GET reply and the advice notification. The ETA is
     * computed as in getTravelInfo, but from advice.position, so the position must be non-null.
     * The next maneuver is built with no previous maneuver. remainingDurationWithTraffic repeats
     * remainingDuration. Returns null on a JSON error, and both callers treat that as "send
     * nothing useful".
     */
    private String makeManeuverInfo(Advice advice) {
        try {
            JSONObject jsonResponse = new JSONObject();

            String eta;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Instant instant = Instant.now().plusSeconds(advice.position.remainingDuration);
                Date date = Date.from(instant);
                eta = toW3CDate(date);
            } else {
                Date date = new Date();
                Date calculate_date = new Date();
                calculate_date.setTime(date.getTime() + advice.position.remainingDuration * 1000L);
                eta = toW3CDate(calculate_date);
            }

            jsonResponse.put("eta", eta);
            jsonResponse.put("remainingDistance", advice.position.remainingDistance);
            jsonResponse.put("remainingDuration", advice.position.remainingDuration);
            jsonResponse.put("remainingDurationWithTraffic", advice.position.remainingDuration);

            Maneuver maneuver = Maneuver.fromAdvice(advice, null);
            jsonResponse.put("nextManeuver", Maneuver.toJSON(maneuver));
            jsonResponse.put("durationToManeuver", advice.durationToManeuver);
            jsonResponse.put("distanceToManeuver", advice.distanceToManeuver);

            return jsonResponse.toString();
        } catch (JSONException e) {
            Log.e(TAG, "makeManeuverInfo");
        }

        return null;
    }

    /**
     * Strips one leading slash, so "/route" and "route" become the same key. An empty string makes
     * charAt(0) throw StringIndexOutOfBoundsException.
     */
    private String normalizePath(String path) {
        return (path.charAt(0) == '/') ? path.substring(1) : path;
    }

    /**
     * Always issues and returns a request ID, even when url or request is null or no branch
     * matches. In those cases nothing is posted and no response callback ever fires. Dispatch uses
     * the normalized path without its query, but each worker receives the original url.
     */
    @Override
    public int onProcessRequest(String url, ServiceRequest request, IServiceResponseNotification responseNotification) {
        int requestID = getNextRequestID();
        Log.i(TAG, "getNextRequestID: " + requestID + ",  path: " + url);
        if (url != null && request != null) {
            String path = normalizePath(url);
            int param_start = path.indexOf('?');
            // A '?' at position 0 is not treated as the start of a query, so the path is kept
            // whole.
            if (param_start > 0) {
                path = path.substring(0, param_start);
            }

            // "destinations" and "route" are prefix matches, so "route/3/instructions" lands here;
            // the guidance paths below must match exactly. A GET on destinations searches, while a
            // POST also sets the destination from the first match.
            if (path.startsWith("destinations")) {
                if (request.getRequestMethod() == ERequestMethod.GET) {
                    // The 100 ms delay lets an onCancelRequest that arrives within it stop the
                    // worker before any engine call is made.
                    mHandler.postDelayed(() -> startSearch(requestID, url, request, responseNotification), 100);
                } else if (request.getRequestMethod() == ERequestMethod.POST) {
                    mHandler.postDelayed(() -> showDestination(requestID, request, responseNotification), 100);
                }
            } else if (path.startsWith("route")) {
                if (request.getRequestMethod() == ERequestMethod.POST) {
                    mHandler.postDelayed(() -> calculateRoute(requestID, request, responseNotification), 100);
                } else if (request.getRequestMethod() == ERequestMethod.GET) {
                    mHandler.postDelayed(() -> getRouteInformation(requestID, url, request, responseNotification), 100);
                } else if (request.getRequestMethod() == ERequestMethod.DELETE) {
                    mHandler.postDelayed(() -> deleteRoute(requestID, url, request, responseNotification), 100);
                }
            } else if (path.equals("guidance")) {
                if (request.getRequestMethod() == ERequestMethod.POST) {
                    mHandler.postDelayed(() -> startRoute(requestID, request, responseNotification), 100);
                } else if (request.getRequestMethod() == ERequestMethod.DELETE) {
                    mHandler.postDelayed(() -> stopRoute(requestID, request, responseNotification), 100);
                }
            } else if (path.equals("guidance/currentRoute")) {
                if (request.getRequestMethod() == ERequestMethod.GET) {
                    mHandler.postDelayed(() -> getCurrentRouteInformation(requestID, request, responseNotification), 100);
                }
            } else if (path.equals("guidance/travelInfo")) {
                if (request.getRequestMethod() == ERequestMethod.GET) {
                    mHandler.postDelayed(() -> getTravelInfo(requestID, request, responseNotification), 100);
                }
            } else if (path.equals("guidance/maneuverInfo")) {
                if (request.getRequestMethod() == ERequestMethod.GET) {
                    mHandler.postDelayed(() -> getManeuverInfo(requestID, request, responseNotification), 100);
                }
            }
        }

        return requestID;
    }

    /**
     * Adds the handler only to one of the existing path lists. An unknown path or null arguments
     * is only logged. The same handler registered twice is notified twice.
     */
    @Override
    public void registerForNotification(String url, IServiceNotificationHandler notificationHandler) {
        synchronized (this) {
            if (url == null || notificationHandler == null) {
                Log.e(TAG, "registerForNotification: invalid arguments");
            } else {
                url = normalizePath(url);
                ArrayList<IServiceNotificationHandler> notificationHandlers = mNotificationHandlers.get(url);
                if (notificationHandlers != null) {
                    notificationHandlers.add(notificationHandler);
                } else {
                    Log.e(TAG, "registerForNotification: invalid resource path " + url);
                }
            }
        }
    }

    /**
     * ArrayList.remove(Object) drops only the first matching entry, so a handler registered twice
     * must be unregistered twice.
     */
    @Override
    public void unregisterFromNotification(String url, IServiceNotificationHandler notificationHandler) {
        synchronized (this) {
            if (url == null || notificationHandler == null) {
                Log.e(TAG, "unregisterForNotification: invalid arguments");
            } else {
                url = normalizePath(url);
                ArrayList<IServiceNotificationHandler> notificationHandlers = mNotificationHandlers.get(url);
                if (notificationHandlers != null) {
                    notificationHandlers.remove(notificationHandler);
                } else {
                    Log.e(TAG, "unregisterFromNotification: invalid resource path " + url);
                }
            }
        }
    }

    /**
     * Clears the keys as well as the handlers. Afterwards every register call logs "invalid
     * resource path", and no notification is sent, because each send method then finds no list.
     */
    @Override
    public void removeAllNotifications() {
        synchronized (this) {
            mNotificationHandlers.clear();
        }
    }

    /**
     * Skips advice without a maneuver (maneuverIndex -1) or without a position, since
     * makeManeuverInfo reads the position.
     */
    private void sendAdviceNotification(Advice advice) {
        if (advice.maneuverIndex == -1 || advice.position == null)
            return;

        ArrayList<IServiceNotificationHandler> notificationHandlers;
        synchronized (this) {
            ArrayList<IServiceNotificationHandler> list = mNotificationHandlers.get(adviceNotificationPath);
            // Copies the list under the lock so that handlers can register or unregister during
            // delivery without changing the list being iterated.
            notificationHandlers = list != null ? new ArrayList<>(list) : new ArrayList<>();
        }

        if (notificationHandlers.size() == 0)
            return;

        // The message is built only after confirming at least one handler is listening.
        String msg = makeManeuverInfo(advice);
        if (msg == null)
            return;

        byte[] data = msg.getBytes();
        for(IServiceNotificationHandler handler : notificationHandlers) {
            handler.onNotification("/" + adviceNotificationPath, data);
        }
    }

    /**
     * Splits the route's point list into origin (first), destination (last) and waypoints
     * (everything between). For example, four points give waypoints from indices 1 and 2. A single
     * point serves as both origin and destination with no waypoints, and an empty list makes
     * get(0) throw. The reply holds one "routes" entry whose routeID is the given string.
     */
    private void sendRouteInformation(int requestID, ServiceRequest request, IServiceResponseNotification responseNotification, Route route, String routeID) {
        GeoAddress origin = route.points.get(0);
        GeoAddress destination = route.points.get(route.points.size() - 1);
        List<GeoAddress> waypoints = new ArrayList<>();
        for (int i = 1; i < route.points.size() - 1; i++) {
            waypoints.add(route.points.get(i));
        }

        // Send notification to the caller
        JSONObject jsonResponse = new JSONObject();
        try {
            jsonResponse.put("origin", Location.jsonFromGeoAddress(origin));
            jsonResponse.put("destination", Location.jsonFromGeoAddress(destination));

            if (waypoints.size() > 0) {
                JSONArray jsonArray = new JSONArray();

                for(int i = 0; i < waypoints.size(); i++) {
                    jsonArray.put(i, Location.jsonFromGeoAddress(waypoints.get(i)));
                }

                jsonResponse.put("waypoints", jsonArray);
            }

            JSONArray jsonArray = new JSONArray();
            JSONObject jsonRoute = new JSONObject();
            jsonRoute.put("routeID", routeID);
            jsonRoute.put("routeDistance", route.distance);
            jsonRoute.put("routeDuration", route.duration);
            // The with-traffic duration and the route type are fixed values here, not read from
            // the engine.
            jsonRoute.put("routeDurationWithTraffic", route.duration);
            jsonRoute.put("routeType", "FASTEST");

            jsonArray.put(0, jsonRoute);
            jsonResponse.put("routes", jsonArray);

            ServiceResponse response = new ServiceResponse();
            response.setRequestID(requestID);
            String val = jsonResponse.toString();
            response.setResponseBody(val.getBytes());
            responseNotification.onResponseReceived(request, response);
        } catch (JSONException e) {
            responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, null);
        }
    }

    /**
     * Requires exactly one leg per pair of consecutive points; for example, 3 points need 2 legs.
     * Leg i runs from points[i] to points[i + 1]. Any other leg count is answered as
     * NO_ROUTES_CALCULATED.
     */
    private void sendRouteInstructions(int requestID, ServiceRequest request, IServiceResponseNotification responseNotification, Route route) {
        if (route.legs.size() == route.points.size() - 1) {
            try {
                JSONObject jsonResponse = new JSONObject();
                JSONArray jsonLegs = new JSONArray();

                for (int i = 0; i < route.legs.size(); i++) {
                    GeoAddress start = route.points.get(i);
                    GeoAddress end = route.points.get(i + 1);
                    Route.Leg leg = route.legs.get(i);

                    JSONObject jsonLeg = new JSONObject();
                    jsonLeg.put("travelDistance", leg.travelDistance);
                    jsonLeg.put("travelDuration", leg.travelDuration);
                    jsonLeg.put("startLocation", Location.jsonFromGeoAddress(start));
                    jsonLeg.put("endLocation", Location.jsonFromGeoAddress(end));
                    JSONArray jsonManeuvers = new JSONArray();

                    for (int j = 0; j < leg.maneuvers.size(); j++) {
                        // Each maneuver is built with the one before it in the same leg. The first
                        // maneuver of every leg gets null, so no context carries over between
                        // legs.
                        Advice prev = (j == 0) ? null : leg.maneuvers.get(j - 1);
                        Maneuver maneuver = Maneuver.fromAdvice(leg.maneuvers.get(j), prev);
                        jsonManeuvers.put(j, Maneuver.toJSON(maneuver));
                    }

                    jsonLeg.put("maneuvers", jsonManeuvers);
                    jsonLegs.put(i, jsonLeg);
                }

                jsonResponse.put("routeLegs", jsonLegs);

                ServiceResponse response = new ServiceResponse();
                response.setRequestID(requestID);
                String val = jsonResponse.toString();
                response.setResponseBody(val.getBytes());
                responseNotification.onResponseReceived(request, response);
            } catch (JSONException e) {
                Log.e(TAG, "JSON exception", e);
                // A JSON error here is reported as a fatal service error, unlike the
                // InvalidArgument used elsewhere.
                responseNotification.onRequestFailed(request, EServiceErrorCode.SE_ServiceErrorFatal, null);
            }
        } else {
            ServiceResponse response = generateResponseForError("NO_ROUTES_CALCULATED", requestID);
            responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
        }
    }

    /**
     * Turns an engine route event into a guidance event for the "guidance" path. started is
     * checked before finished, and a route that is neither is reported as canceled.
     */
    private void sendRouteNotification(Route route) {
        ArrayList<IServiceNotificationHandler> notificationHandlers;
        synchronized (this) {
            ArrayList<IServiceNotificationHandler> list = mNotificationHandlers.get(guidanceNotificationPath);
            notificationHandlers = list != null ? new ArrayList<>(list) : new ArrayList<>();
        }

        if (notificationHandlers.size() == 0)
            return;

        String event;
        if (route.started) {
            event = "GUIDANCE_STATED";
        } else if (route.finished) {
            event = "GUIDANCE_FINISHED";
        } else {
            event = "GUIDANCE_CANCELED";
        }

        String msg = String.format(Locale.US, "{\"guidanceEvent\":\"%s\"}", event);
        byte[] data = msg.getBytes();

        for(IServiceNotificationHandler handler : notificationHandlers) {
            handler.onNotification("/" + guidanceNotificationPath, data);
        }
    }

    /**
     * Sends a route event on the "route" path. Status 0 gives the selected or finished event,
     * depending on started, and any nonzero status gives ROUTE_FAILED. Unlike the responses,
     * routeID is written as a JSON number. startRoute passes started = true.
     */
    private void sendRouteStatusNotification(int routeID, int status, boolean started) {
        ArrayList<IServiceNotificationHandler> notificationHandlers;
        synchronized (this) {
            ArrayList<IServiceNotificationHandler> list = mNotificationHandlers.get(routeNotificationPath);
            notificationHandlers = list != null ? new ArrayList<>(list) : new ArrayList<>();
        }

        if (notificationHandlers.size() == 0)
            return;

        String event;
        if (status == 0) {
            event = started ? "ROUTE_SELECTED" : "ROUTE_FINISHED";
        } else {
            event = "ROUTE_FAILED";
        }

        String msg = String.format(Locale.US, "{\"routeEvent\":\"%s\",\"routeID\":%d}", event, routeID);
        byte[] data = msg.getBytes();

        for(IServiceNotificationHandler handler : notificationHandlers) {
            handler.onNotification("/" + routeNotificationPath, data);
        }
    }

    /**
     * Runs the same search as GET destinations with the body's "searchString". It then sets the
     * engine destination: by name when the callback gets a string (raw text or the built address
     * query), or to the first place for a nearby search. Setting the destination happens after the
     * client has its results, and its outcome is not reported.
     */
    private void showDestination(int requestID, ServiceRequest request, IServiceResponseNotification responseNotification) {
        if (checkCanceled(requestID)) return;

        JSONObject jsonRequest;
        try {
            jsonRequest = new JSONObject(new String(request.getRequestBody()));
        }
        catch (JSONException e) {
            responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, null);
            return;
        }

        String searchString = jsonRequest.optString("searchString", "");

        doSearch(requestID, searchString, request, responseNotification, (searchStringReal, places) -> {
            if (searchStringReal != null)
                mAPI.setDestinationByName(searchStringReal, null);
            else
                mAPI.setDestination(places.get(0), null);
        });
    }

    /**
     * Simulation answers GUIDANCE_SIMULATION_STARTED without a route notification. Real guidance
     * sends a route status notification (started = false) before replying GUIDANCE_STARTED. Either
     * failure is answered as NO_ROUTES_CALCULATED.
     */
    private void startGuidance(int requestID, ServiceRequest request, IServiceResponseNotification responseNotification, int routeID, boolean simulation) {
        if (simulation) {
            mAPI.startSimulation(true, status -> {
                if (status != 0) {
                    ServiceResponse response = generateResponseForError("NO_ROUTES_CALCULATED", requestID);
                    responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
                } else {
                    ServiceResponse response = new ServiceResponse();
                    response.setRequestID(requestID);
                    String val = "{\"routeID\":\"" + routeID + "\",\"guidanceAction\":\"GUIDANCE_SIMULATION_STARTED\"}";
                    response.setResponseBody(val.getBytes());
                    responseNotification.onResponseReceived(request, response);
                }
            });
        } else {
            mAPI.startGuidance(status -> {
                sendRouteStatusNotification(routeID, status, false);

                if (status != 0) {
                    ServiceResponse response = generateResponseForError("NO_ROUTES_CALCULATED", requestID);
                    responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
                } else {
                    ServiceResponse response = new ServiceResponse();
                    response.setRequestID(requestID);
                    String val = "{\"routeID\":\"" + routeID + "\",\"guidanceAction\":\"GUIDANCE_STARTED\"}";
                    response.setResponseBody(val.getBytes());
                    responseNotification.onResponseReceived(request, response);
                }
            });
        }
    }

    /**
     * Starts guidance on a stored route named by the body's "routeID", which defaults to
     * "default", that is, the active route. "simulationMode" selects simulation. The request is
     * refused when no routes are stored or the ID is unknown.
     */
    private void startRoute(int requestID, ServiceRequest request, IServiceResponseNotification responseNotification) {
        if (checkCanceled(requestID)) return;

        if (mRouteMap.size() == 0) {
            ServiceResponse response = generateResponseForError("NO_ROUTES_CALCULATED", requestID);
            responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
            return;
        }

        JSONObject jsonRequest;
        try {
            jsonRequest = new JSONObject(new String(request.getRequestBody()));
        }
        catch (JSONException e) {
            responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, null);
            return;
        }

        // Check if routeID is known
        String routeIDString = jsonRequest.optString("routeID", "default");
        int routeID = routeIDString.equals("default") ? mActiveRouteID : Integer.parseInt(routeIDString);
        Route route = mRouteMap.get(routeID);
        if (route == null) {
            ServiceResponse response = generateResponseForError("INVALID_ROUTE_ID", requestID);
            responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
            return;
        }

        boolean simulation = jsonRequest.optBoolean("simulationMode", false);

        // Switching to another stored route first makes it active and recalculates from its stored
        // points. mActiveRouteID is set before the result arrives, so it stays changed even if
        // recalculation fails.
        if (routeID != mActiveRouteID) {
            mActiveRouteID = routeID;
            mAPI.calculateRoute(route.points, (status, r) -> {

                // Reads mActiveRouteID when the callback runs, not the value captured at request
                // time.
                sendRouteStatusNotification(mActiveRouteID, status, true);

                if (status != 0) {
                    ServiceResponse response = generateResponseForError("NO_ROUTES_CALCULATED", requestID);
                    responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
                } else
                    startGuidance(requestID, request, responseNotification, routeID, simulation);
            });
        } else {
            // The route is already active, so it is reported as selected at once without
            // recalculating.
            sendRouteStatusNotification(routeID, 0, true);
            startGuidance(requestID, request, responseNotification, routeID, simulation);
        }
    }

    /**
     * Reads "searchString" from the URL query and searches without changing the destination. For
     * example, "destinations?searchString=Main+St" searches for "Main St". A URL without '?' fails
     * at once, and a missing parameter reaches doSearch as null, which fails with InvalidArgument.
     */
    private void startSearch(int requestID, String url, ServiceRequest request, IServiceResponseNotification responseNotification) {
        if (checkCanceled(requestID)) return;

        int param_start = url.indexOf('?');
        if (param_start < 0) {
            // Invalid url
            responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, null);
            return;
        }

        Map<String, String> params = convertUrlParamsToMap(url.substring(param_start + 1));
        String searchString = params.get("searchString");

        doSearch(requestID, searchString, request, responseNotification,null);
    }

    /**
     * A successful stop replies with routeID "default", since guidance always follows the engine's
     * current route rather than a stored ID.
     */
    private void stopRoute(int requestID, ServiceRequest request, IServiceResponseNotification responseNotification) {
        if (checkCanceled(requestID)) return;

        mAPI.stopGuidance(status -> {
            if (status != 0) {
                ServiceResponse response = generateResponseForError("NO_ACTIVE_GUIDANCE", requestID);
                responseNotification.onRequestFailed(request, EServiceErrorCode.InvalidArgument, response);
            } else {
                ServiceResponse response = new ServiceResponse();
                response.setRequestID(requestID);
                String val = "{\"routeID\":\"default\"}";
                response.setResponseBody(val.getBytes());
                responseNotification.onResponseReceived(request, response);
            }
        });
    }

    /**
     * Formats in the default time zone with a numeric offset. From API 24 (N), the XXX pattern
     * writes it as +01:00; older versions use Z, which writes +0100. A new formatter is made on
     * every call, so no SimpleDateFormat instance (which is not thread-safe) is shared.
     */
    private static String toW3CDate(Date date) {
        SimpleDateFormat formatter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

        return formatter.format(date);
    }
}
