/*
 * Turns a typed notification payload into the matching NavigationListener callback. Each type is a
 * single bit. The listener's mask must contain that bit or the notification is dropped, and each
 * accepted type parses its JSON with the matching fromJson helper. Being static and synchronized,
 * only one dispatch runs at a time across all listeners.
 */
package app.navigation;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NotificationDispatcher {
    public synchronized static void dispatch(
            final long type, final JSONObject data, final NavigationListener listener) {
        // Example: a mask of 3 accepts types 1 and 2 but rejects 8. A type whose bit passes the
        // mask but matches no branch below does nothing.
        if ((listener.getMask() & type) == 0L) {
            Log.e("arthur.api", "Wrong notification interface");
            return;
        }
        if (type == 1L) {
            listener.OnRoute(Route.fromJson(data));
        } else if (type == 2L) {
            listener.OnAdvice(NavAdvice.fromJson(data));
        } else if (type == 8L) {
            final CameraConfig config = CameraConfig.fromJson(data);
            listener.OnSpeedCamera(config.cameraLimit, config.cameraDistance);
        } else if (type == 4L) {
            listener.OnSpeedLimit(data.optInt("speed_limit"));
        } else if (type == 16L) {
            listener.OnPositionData(PositionData.fromJson(data));
        } else if (type == 32L) {
            listener.OnSpeedViolations(data.optInt("speed_limit"), data.optInt("speed"));
        } else if (type == 64L) {
            listener.OnGeoFenceEvent(
                    data.optString("name", ""), data.optInt("event"),
                    PositionData.fromJson(data.optJSONObject("position")));
        } else if (type == 128L) {
            final JSONArray savedList = data.optJSONArray("changes");

            // Nothing is delivered when the array is absent.
            if (savedList == null) {
                Log.e("arthur.api", "changes array is empty");
                return;
            }
            List<ItemInfo> itemList = new ArrayList<>();
            List<SearchResult> placeList = new ArrayList<>();

            for (int i = 0; i < savedList.length(); i++) {
                final JSONObject obj = savedList.optJSONObject(i);
                if (obj != null) {
                    // Entries with a "place" key become SearchResults, and null results are
                    // dropped. Every other object entry becomes an ItemInfo.
                    if (obj.has("place")) {
                        SearchResult result = SearchResult.fromJson(obj);
                        if (result != null) {
                            placeList.add(result);

                        }
                    } else {
                        itemList.add(ItemInfo.fromJson(obj));
                    }

                }
            }
            // Each callback fires only when its list is non-empty, so a change set holding only
            // places never calls OnSavedRouteChanged.
            if (itemList.size() > 0) {
                listener.OnSavedRouteChanged(itemList);
            }
            if (placeList.size() > 0) {
                listener.OnPlaceChanged(placeList);
            }
        } else if (type == 256L) {
            listener.OnDisplayModeChanged(data.optInt("mode"), data.optBoolean("night_mode"));
        }
    }
}
