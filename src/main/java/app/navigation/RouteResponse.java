/*
 * Parses a routing response into an id, start and end places, error text, and one RouteSummary per
 * route object. A missing "start" or "end" leaves that Place null, because Place.fromJson returns
 * null for a null object. Missing error keys give empty strings.
 */
package app.navigation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteResponse {
    public final Place end;
    final String id;
    public final Place start;
    public final String errorTitle;
    public final String errorDescription;
    /**
     * Raw list of RouteSummary; entries of "routes" that are not objects are skipped, so indices
     * need not match the JSON array.
     */
    public final ArrayList routes = new ArrayList();

    private RouteResponse(JSONObject jSONObject) {
        this.id = jSONObject.optString("id");
        this.start = Place.fromJson(jSONObject.optJSONObject("start"));
        this.end = Place.fromJson(jSONObject.optJSONObject("end"));
        this.errorTitle = jSONObject.optString("error_title");
        this.errorDescription = jSONObject.optString("error_description");
        JSONArray optJSONArray = jSONObject.optJSONArray("routes");
        if (optJSONArray != null) {
            for (int i = 0; i < optJSONArray.length(); i++) {
                JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                if (optJSONObject != null) {
                    this.routes.add(RouteSummary.fromJson(optJSONObject));
                }
            }
        }
    }

    public static RouteResponse fromJson(JSONObject jSONObject) {
        RouteResponse routeResponse;
        // Returns null only for a null argument; the constructor result is never null.
        if (jSONObject == null || (routeResponse = new RouteResponse(jSONObject)) == null) {
            return null;
        }
        return routeResponse;
    }

    public static class RouteSummary {
        public final int brokenAvoids;
        public final String brokenAvoidsText;
        public final int totalDistance;
        public final int totalTime;

        private RouteSummary(JSONObject jSONObject) {
            this.totalDistance = jSONObject.optInt("total_dist");
            this.totalTime = jSONObject.optInt("total_time");
            this.brokenAvoids = jSONObject.optInt("broken_avoids");
            this.brokenAvoidsText = jSONObject.optString("broken_avoids_text", "");
        }

        /**
         * No null check, unlike RouteResponse.fromJson; a null argument throws
         * NullPointerException.
         */
        public static RouteSummary fromJson(JSONObject jSONObject) {
            return new RouteSummary(jSONObject);
        }
    }
}
