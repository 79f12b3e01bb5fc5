/*
 * Builds a description of one navigation maneuver from two e_2 advice records and turns it into
 * JSON. fromAdvice is the only way to create one. It maps the advice's numeric code g to a
 * maneuver type name, an exit number or road name, and a compass direction. It takes distance and
 * duration as differences from the previous advice and collects per-lane turn data. toJSON writes
 * those fields plus a laneGuidance object holding all lanes and the 1-based numbers of the lanes
 * used for the maneuver.
 */
package hr.zalritro.arthur.weblink.types;

import h0.e_2;
import h0.q0_2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Maneuver {
    /**
     * Holds every lane of the maneuver in order and, separately, the 1-based numbers of the lanes
     * flagged for the maneuver.
     */
    private static class LaneGuidance {
        final ArrayList<Integer> maneuverLanes;
        final ArrayList<LaneInformation> lanes;

        LaneGuidance() {
            lanes = new ArrayList<>();
            maneuverLanes = new ArrayList<>();
        }
    }

    private GeoPoint maneuverPoint; // the GEOPoint representing the maneuver point
    private long distance; // the distance relative to the previous advice
    private long duration; // the time relative to the previous advice
    private String details; // the description of the maneuver
    private String maneuverType; // the type of the maneuver
    private String exit; // the exit number if maneuver is a roundabout exit, otherwise the name of the road after the maneuver should be executed
    private String compassDirection; // the compass direction of the road after the maneuver should be executed
    private String towardsRoadName; // name of the road after the maneuver should be executed
    /**
     * Always set by fromAdvice; toJSON dereferences it without a null check.
     */
    LaneGuidance laneGuidance;

    private Maneuver() {
    }

    /**
     * Null string fields such as details or towardsRoadName are left out, since org.json drops a
     * key put with null; compassDirection is checked explicitly. Any JSONException yields an empty
     * object rather than a partial one.
     */
    public static JSONObject toJSON(Maneuver m) {
        JSONArray laneArray;
        JSONArray maneuverLanesArray;
        JSONObject laneGuidance;
        try {
            JSONObject json = new JSONObject();

            // GeoPoint.toJSON returns null for NaN or infinite coordinates, which leaves
            // maneuverPoint out.
            json.put("maneuverPoint", GeoPoint.toJSON(m.maneuverPoint));
            json.put("distance", m.distance);
            json.put("duration", m.duration);
            json.put("details", m.details);
            json.put("maneuverType", m.maneuverType);
            json.put("towardsRoadName", m.towardsRoadName);

            if (m.compassDirection != null) {
                json.put("compassDirection", m.compassDirection);
            }

            json.put("exit", m.exit);

            laneArray = new JSONArray();
            // Lanes become JSON objects in list order; the maneuverLanes written below are plain
            // lane numbers that count into this list from 1.
            for (int i = 0; i < m.laneGuidance.lanes.size(); i++) {
                laneArray.put(i, LaneInformation.toJSON(m.laneGuidance.lanes.get(i)));
            }

            maneuverLanesArray = new JSONArray();
            for (int i = 0; i < m.laneGuidance.maneuverLanes.size(); i++) {
                maneuverLanesArray.put(i, m.laneGuidance.maneuverLanes.get(i));
            }

            laneGuidance = new JSONObject();
            laneGuidance.put("lanes", laneArray);
            laneGuidance.put("maneuverLanes", maneuverLanesArray);

            json.put("laneGuidance", laneGuidance);

            return json;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Returns a value only for codes 50–57, the codes toWeblinkMtype names HEAD_NORTH through
     * HEAD_NORTH_WEST. For example, 53 gives "SE" here and HEAD_SOUTH_EAST as the type; every
     * other code, including -1, gives null.
     */
    private static String toWeblinkCompassDirection(int direction) {
        if (direction != -1) {
            switch (direction) {
                case 50:
                    return "N";
                case 51:
                    return "NE";
                case 52:
                    return "E";
                case 53:
                    return "SE";
                case 54:
                    return "S";
                case 55:
                    return "SW";
                case 56:
                    return "W";
                case 57:
                    return "NW";
            }
        }
        return null;
    }

    /**
     * Codes 26–33 and 42–49 are the ROUNDABOUT_EXIT_n_CCW and ROUNDABOUT_EXIT_n_CW types and map
     * to exit n, so 28 and 44 both give "3". Every other code falls back to field i, the same
     * value fromAdvice stores as towardsRoadName.
     */
    private static String toWeblinkExit(e_2 adviceData) {
        // roundabout exits (counter-clockwise and clockwise) carry an exit number
        switch (adviceData.g) {
            case 26: return "1";
            case 27: return "2";
            case 28: return "3";
            case 29: return "4";
            case 30: return "5";
            case 31: return "6";
            case 32: return "7";
            case 33: return "8";
            case 42: return "1";
            case 43: return "2";
            case 44: return "3";
            case 45: return "4";
            case 46: return "5";
            case 47: return "6";
            case 48: return "7";
            case 49: return "8";
            default:
                return adviceData.i;
        }
    }

    /**
     * Names each code from 0 to 72; -1 and any code outside that range give UNKNOWN.
     */
    private static String toWeblinkMtype(int weblinkIndex) {
        if (weblinkIndex != -1) {
            switch (weblinkIndex) {
                case 0: return "LEFT";
                case 1: return "HARD_LEFT";
                case 2: return "SLIGHT_LEFT";
                case 3: return "RIGHT";
                case 4: return "HARD_RIGHT";
                case 5: return "SLIGHT_RIGHT";
                case 6: return "U-TURN";
                case 7: return "STRAIGHT";
                case 8: return "DESTINATION_AHEAD";
                case 9: return "EXIT_HIGHWAY_RIGHT";
                case 10: return "ENTER_HIGHWAY_RIGHT";
                case 11: return "LEFT_AT_NEXT";
                case 12: return "RIGHT_AT_NEXT";
                case 13: return "LEFT_AT_END";
                case 14: return "RIGHT_AT_END";
                case 15: return "FORK_LEFT";
                case 16: return "FORK_RIGHT";
                case 17: return "HARD_LEFT_AT_NEXT";
                case 18: return "HARD_RIGHT_AT_NEXT";
                case 19: return "SLIGHT_LEFT_AT_NEXT";
                case 20: return "SLIGHT_RIGHT_AT_NEXT";
                case 21: return "STRAIGHT_AT_NEXT";
                case 22: return "LEFT_AFTER_LEFT_CURVE";
                case 23: return "LEFT_AFTER_RIGHT_CURVE";
                case 24: return "RIGHT_AFTER_RIGHT_CURVE";
                case 25: return "RIGHT_AFTER_LEFT_CURVE";
                case 26: return "ROUNDABOUT_EXIT_1_CCW";
                case 27: return "ROUNDABOUT_EXIT_2_CCW";
                case 28: return "ROUNDABOUT_EXIT_3_CCW";
                case 29: return "ROUNDABOUT_EXIT_4_CCW";
                case 30: return "ROUNDABOUT_EXIT_5_CCW";
                case 31: return "ROUNDABOUT_EXIT_6_CCW";
                case 32: return "ROUNDABOUT_EXIT_7_CCW";
                case 33: return "ROUNDABOUT_EXIT_8_CCW";
                case 34: return "EXIT_HIGHWAY_LEFT";
                case 35: return "ENTER_HIGHWAY_LEFT";
                case 36: return "ENTER_FERRY";
                case 37: return "EXIT_FERRY";
                case 38: return "TUNNEL";
                case 39: return "BRIDGE";
                case 40: return "BORDER_CROSSING";
                case 41: return "U-TURN_CW";
                case 42: return "ROUNDABOUT_EXIT_1_CW";
                case 43: return "ROUNDABOUT_EXIT_2_CW";
                case 44: return "ROUNDABOUT_EXIT_3_CW";
                case 45: return "ROUNDABOUT_EXIT_4_CW";
                case 46: return "ROUNDABOUT_EXIT_5_CW";
                case 47: return "ROUNDABOUT_EXIT_6_CW";
                case 48: return "ROUNDABOUT_EXIT_7_CW";
                case 49: return "ROUNDABOUT_EXIT_8_CW";
                case 50: return "HEAD_NORTH";
                case 51: return "HEAD_NORTH_EAST";
                case 52: return "HEAD_EAST";
                case 53: return "HEAD_SOUTH_EAST";
                case 54: return "HEAD_SOUTH";
                case 55: return "HEAD_SOUTH_WEST";
                case 56: return "HEAD_WEST";
                case 57: return "HEAD_NORTH_WEST";
                case 58: return "ROUNDABOUT_HARD_RIGHT";
                case 59: return "ROUNDABOUT_RIGHT";
                case 60: return "ROUNDABOUT_SLIGHT_RIGHT";
                case 61: return "ROUNDABOUT_STRAIGHT";
                case 62: return "ROUNDABOUT_SLIGHT_LEFT";
                case 63: return "ROUNDABOUT_LEFT";
                case 64: return "ROUNDABOUT_HARD_LEFT";
                case 65: return "ROUNDABOUT_HARD_LEFT_CW";
                case 66: return "ROUNDABOUT_LEFT_CW";
                case 67: return "ROUNDABOUT_SLIGHT_LEFT_CW";
                case 68: return "ROUNDABOUT_STRAIGHT_CW";
                case 69: return "ROUNDABOUT_SLIGHT_RIGHT_CW";
                case 70: return "ROUNDABOUT_RIGHT_CW";
                case 71: return "ROUNDABOUT_HARD_RIGHT_CW";
                case 72: return "WAYPOINT_AHEAD";
                default:
                    return "UNKNOWN";
            }
        } else return "UNKNOWN";
    }

    /**
     * Fills every field from currentAdvice; previousAdvice may be null, and then its offsets count
     * as 0.
     */
    public static Maneuver fromAdvice(e_2 currentAdvice, e_2 previousAdvice) {
        Maneuver man = new Maneuver();

        // Fields t and u go in as longitude and latitude; altitude is always 0.
        man.maneuverPoint = new GeoPoint(currentAdvice.t, currentAdvice.u, 0);
        man.details = currentAdvice.j;
        man.towardsRoadName = currentAdvice.i;
        // Type, exit and compass direction all derive from the one code g.
        man.maneuverType = Maneuver.toWeblinkMtype(currentAdvice.g);
        man.exit = Maneuver.toWeblinkExit(currentAdvice);
        man.compassDirection = Maneuver.toWeblinkCompassDirection(currentAdvice.g);
        // Distance and duration are differences of fields e and f. With current f = 300 and
        // previous f = 120 the duration is 180; with no previous advice it is 300.
        man.duration = currentAdvice.f - (previousAdvice == null ? 0 : previousAdvice.f);
        man.distance = currentAdvice.e - (previousAdvice == null ? 0 : previousAdvice.e);

        man.laneGuidance = new Maneuver.LaneGuidance();
        // Lane numbers are 1-based, so the entry at index 0 becomes lane 1. Lanes whose b() is
        // true also have their number added to maneuverLanes: with three lanes where only the last
        // is flagged, lanes holds 1, 2, 3 and maneuverLanes holds 3.
        for (int j = 0; j < currentAdvice.n.size(); j++) {
            q0_2 laneData = currentAdvice.n.get(j);
            man.laneGuidance.lanes.add(LaneInformation.fromAdviceData(j + 1, laneData));
            if (laneData.b()) {
                man.laneGuidance.maneuverLanes.add(j + 1);
            }
        }
        return man;
    }
}
