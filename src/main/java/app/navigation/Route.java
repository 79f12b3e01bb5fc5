/*
 * Parses a route from JSON into totals, progress values, an optional list of Place stops, and a
 * list of Subtrip legs that each hold NavAdvice items. fromJson is the only entry point: it
 * returns null for a null object and otherwise lets the private constructor read every key, with
 * missing integers becoming 0 and missing strings empty.
 */
package app.navigation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Route {
    public final int allFeatures;
    public final int completed;
    public final boolean isActive;
    public final boolean isCompleted;
    public final boolean isNavigation;
    public final String metadata;
    public final String name;
    /**
     * Null, not empty, when "places" is missing or empty; callers must check before iterating.
     */
    public final ArrayList<Place> places;
    public final int routeId;
    /**
     * Never null; empty when "subtrips" is missing or holds no objects.
     */
    public final ArrayList<Subtrip> subtrips;
    public final int totalDistance;
    public final int totalTime;
    public final int features;
    public final int elapsed;
    public final int distanceToGo;
    public final int timeToGo;
    public final int distanceToNext;
    public final int timeToNext;

    private Route(JSONObject jSONObject) {
        ArrayList arrayList = new ArrayList();
        this.subtrips = arrayList;
        // A missing route_id reads as -1, while other missing integers read as 0.
        this.routeId = jSONObject.optInt("route_id", -1);
        this.isNavigation = jSONObject.optBoolean("is_navigation_route");
        this.isActive = jSONObject.optBoolean("is_active");
        this.isCompleted = jSONObject.optBoolean("is_completed");
        this.totalDistance = jSONObject.optInt("total_dist");
        this.totalTime = jSONObject.optInt("total_time");
        this.allFeatures = jSONObject.optInt("all_features");
        this.features = jSONObject.optInt("features");
        this.completed = jSONObject.optInt("completed");
        this.elapsed = jSONObject.optInt("elapsed");
        this.distanceToGo = jSONObject.optInt("dtg");
        this.timeToGo = jSONObject.optInt("ttg");
        this.distanceToNext = jSONObject.optInt("dtg_to_next");
        this.timeToNext = jSONObject.optInt("ttg_to_next");
        this.metadata = jSONObject.optString("metadata");
        this.name = jSONObject.optString("name");
        JSONArray optJSONArray = jSONObject.optJSONArray("places");
        if (optJSONArray == null || optJSONArray.length() <= 0) {
            this.places = null;
        } else {
            this.places = new ArrayList();
            // Entries that are not JSON objects are skipped, so places can be shorter than the
            // JSON array.
            for (int i = 0; i < optJSONArray.length(); i++) {
                JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                if (optJSONObject != null) {
                    this.places.add(Place.fromJson(optJSONObject));
                }
            }
        }
        JSONArray optJSONArray2 = jSONObject.optJSONArray("subtrips");
        if (optJSONArray2 != null && optJSONArray2.length() > 0) {
            for (int i2 = 0; i2 < optJSONArray2.length(); i2++) {
                JSONObject optJSONObject2 = optJSONArray2.optJSONObject(i2);
                if (optJSONObject2 != null) {
                    Subtrip subtrip = new Subtrip();
                    subtrip.distance = optJSONObject2.optInt("distance", 0);
                    subtrip.duration = optJSONObject2.optInt("duration", 0);
                    subtrip.advices = new ArrayList();
                    JSONArray optJSONArray3 = optJSONObject2.optJSONArray("advices");
                    if (optJSONArray3 != null) {
                        // Unlike places and subtrips, every advice entry is passed on, including
                        // ones optJSONObject returns as null, and its result is added as is.
                        for (int i3 = 0; i3 < optJSONArray3.length(); i3++) {
                            NavAdvice fromJson = NavAdvice.fromJson(optJSONArray3.optJSONObject(i3));
                            subtrip.advices.add(fromJson);
                        }
                    }
                    // Adds through the local alias, which is the same list the final subtrips
                    // field holds.
                    arrayList.add(subtrip);
                }
            }
        }
    }

    public static Route fromJson(JSONObject jSONObject) {
        Route route;
        // A newly constructed object is never null, so this returns null only for a null argument.
        if (jSONObject == null || (route = new Route(jSONObject)) == null) {
            return null;
        }
        return route;
    }

    /**
     * One leg of the route: its distance, its duration, and an advices list that the constructor
     * always creates, even when "advices" is absent.
     */
    public static class Subtrip {
        public int distance;
        public int duration;
        public ArrayList<NavAdvice> advices;
    }
}
