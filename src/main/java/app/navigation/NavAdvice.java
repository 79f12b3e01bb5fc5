/*
 * Builds an immutable navigation advice from one JSON object, reading every field with a default
 * so that absent keys do not throw. A nested "next" object is parsed recursively into another
 * NavAdvice, which forms a chain built entirely at construction. Lane arrays, the route, localized
 * strings, a projected point and the icon list each come from their own keys, with null or empty
 * fallbacks. fromJson is the only way to create an instance, because the constructor is private.
 */
package app.navigation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavAdvice {
    // Members ------------------------------------------------------------------------------------/

    public final int adviceType;
    public final boolean isDestination;
    public final boolean isViaPoint;
    public final int blowupRadius;
    public final int entryCourse;
    public final int distanceToGo;
    public final int timeToGo;
    public final String nextStreetName;
    public final String currentStreetName;
    public final String adviceText;
    public final int roundaboutExit;
    public final int roundaboutArcAngle;
    public final boolean needsAttention;
    /**
     * Null when the JSON has no "route" object.
     */
    public final Route route;
    public final NavAdvice.Translations translations;
    /**
     * Null on the last advice of the chain.
     */
    public final NavAdvice next;
    /**
     * First value of the projected pair; 0 when "pt" is absent, as is pointY.
     */
    public final double pointX;
    public final double pointY;
    public final List icons;
    /**
     * Null, not an empty array, when "lane_info" is missing or empty; the same holds for
     * maskedLaneInfo.
     */
    public final int[] laneInfo;
    public final int[] maskedLaneInfo;
    public final List<IntPair> lanes;

    /**
     * Localized strings from the "i18" object; the no-argument constructor supplies empty strings
     * and units 0 when that object is absent.
     */
    public static class Translations {
        public final String distanceToGo;
        public final String timeToGo;
        public final String routeDistanceToGo;
        public final String routeTimeToGo;
        public final String routeEta;
        public final int units;

        Translations(JSONObject json) {
            distanceToGo = NavigationApi.optStringOrEmpty(json, "dtg");
            timeToGo = NavigationApi.optStringOrEmpty(json, "ttg");
            routeDistanceToGo = NavigationApi.optStringOrEmpty(json, "route_dtg");
            routeTimeToGo = NavigationApi.optStringOrEmpty(json, "route_ttg");
            routeEta = NavigationApi.optStringOrEmpty(json, "route_eta");
            units = json.optInt("units", 0);
        }

        Translations() {
            distanceToGo = "";
            timeToGo = "";
            routeDistanceToGo = "";
            routeTimeToGo = "";
            routeEta = "";
            units = 0;
        }
    }

    public static class Icon {
        public final String symbol;
        public final String color;

        Icon (JSONObject json) {
            // Each missing key falls back to its own default independently.
            symbol = json.optString("symbol", "symbol.svg#t_0");
            color = json.optString("color", "#ffff00");
        }

        Icon(int adviceType) {
            // For example, adviceType 5 gives "symbol.svg#t_5", and a missing advice_type (-1)
            // gives "symbol.svg#t_-1".
            symbol = "symbol.svg#t_" + adviceType;
            color = "#ffff00";
        }
    }

    // Implementation -----------------------------------------------------------------------------/

    private NavAdvice(JSONObject json) {
        // Defaults to -1 rather than the 0 that optInt gives the other integer fields, so a
        // missing type stays distinguishable.
        adviceType = json.optInt("advice_type", -1);
        isDestination = json.optBoolean("is_destination");
        isViaPoint = json.optBoolean("is_via_point");
        blowupRadius = json.optInt("blowup_radius");
        entryCourse = json.optInt("entry_course");
        distanceToGo = json.optInt("dtg");
        timeToGo = json.optInt("ttg");
        nextStreetName = NavigationApi.optStringOrEmpty(json, "next_street_name");
        currentStreetName = NavigationApi.optStringOrEmpty(json, "current_street_name");
        adviceText = NavigationApi.optStringOrEmpty(json, "advice_text");
        
        // parse lane info into Lanes
        JSONArray laneInfoJ = json.optJSONArray("lane_info");
        JSONArray maskedLaneInfoJ = json.optJSONArray("masked_lane_info");
        // Both raw arrays, either of which may be null, are passed to AttributeDiffer before the
        // int conversions below.
        lanes = AttributeDiffer.buildAttributeChanges(laneInfoJ, maskedLaneInfoJ);

        if (laneInfoJ != null && laneInfoJ.length() > 0) {
            laneInfo = new int[laneInfoJ.length()];
            // Entries that are not numbers become 0, so [3, "x", 5] gives {3, 0, 5}.
            for (int i = 0; i < laneInfoJ.length(); i++)
                laneInfo[i] = laneInfoJ.optInt(i, 0);
        } else {
            laneInfo = null;
        }

        if (maskedLaneInfoJ != null && maskedLaneInfoJ.length() > 0) {
            maskedLaneInfo = new int[maskedLaneInfoJ.length()];
            for (int i = 0; i < maskedLaneInfoJ.length(); i++)
                maskedLaneInfo[i] = maskedLaneInfoJ.optInt(i, 0);
        } else {
            maskedLaneInfo = null;
        }

        roundaboutExit = json.optInt("roundabout_exit", 0);
        roundaboutArcAngle = json.optInt("roundabout_arc_angle", 0);
        needsAttention = json.optBoolean("needs_attention", false);

        final JSONObject routeJson = json.optJSONObject("route");
        if (routeJson != null)
            route = Route.fromJson(routeJson);
        else
            route = null;

        // Never null: a missing "i18" yields the all-empty Translations.
        translations = parseTranslations(json);

        final JSONObject nextJson = json.optJSONObject("next");
        if (nextJson != null)
            next = new NavAdvice(nextJson);
        else
            next = null;

        final JSONObject ptJson = json.optJSONObject("pt");
        if (ptJson != null) {
            // A missing x or y reads as 0 before projection; the pair's values are cast to Double
            // and unboxed.
            final Place.CoordinatePair xy = Place.Projection.toLatLon(ptJson.optInt("x"), ptJson.optInt("y"));
            pointX = (Double) xy.first;
            pointY = (Double) xy.second;
        } else {
            pointX = 0;
            pointY = 0;
        }

        icons = new ArrayList();

        final JSONArray iconsJson = json.optJSONArray("icons");
        // The type-derived icon is used only when "icons" is absent or not an array; an empty
        // array, or one with no objects in it, leaves icons empty.
        if (iconsJson != null)
            for (int i = 0; i < iconsJson.length(); ++i) {
                final JSONObject iconJson = iconsJson.optJSONObject(i);
                // Non-object entries are skipped rather than given a default icon.
                if (iconJson == null)
                    continue;

                icons.add(new Icon(iconJson));
            }
        else {
            // no icon list: derive the icon from the advice type
            icons.add(new Icon(adviceType));
        }
    }

    public static NavAdvice fromJson(JSONObject json) {
        // The only public constructor path.
        return new NavAdvice(json);
    }

    private static NavAdvice.Translations parseTranslations(JSONObject json) {
        final JSONObject i18Json = json.optJSONObject("i18");
        if (i18Json == null)
            return new NavAdvice.Translations();

        return new NavAdvice.Translations(i18Json);
    }
}
