/*
 * Builds one maneuver from a NavAdvice and writes it as JSON. fromAdvice copies the text and
 * position and turns the integer adviceType into a maneuver type name, an exit value and a compass
 * direction through three lookup methods. It subtracts the previous advice's remaining time and
 * distance to get this step's share, and numbers the lanes from 1. toJSON nests the point and each
 * lane through GeoPoint.toJSON and LaneInformation.toJSON. The constructor is private, so
 * fromAdvice is the only way to get an instance.
 */
package hr.zalritro.arthur.wlcommon.types;

import app.navigation.NavAdvice;
import app.navigation.IntPair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Maneuver {
	private GeoPoint maneuverPoint;
    private long distance;
    private long duration;
	private String details;
	private String maneuverType;
	private String towardsRoadName;
	private String compassDirection;
	private String exit;
	/**
	 * Package-private and non-null for any instance, since fromAdvice always sets it.
	 */
	LaneGuidance laneGuidance;

	public static Maneuver fromAdvice(NavAdvice adv, NavAdvice prev) {
		Maneuver m = new Maneuver();
		// pointX fills the longitude slot and pointY the latitude slot.
		m.maneuverPoint = new GeoPoint(adv.pointX, adv.pointY, 0);
		m.details = adv.adviceText;
		m.towardsRoadName = adv.nextStreetName;
		m.maneuverType = toWeblinkMtype(adv.adviceType);
		m.exit = toWeblinkExit(adv);
		m.compassDirection = toWeblinkCompassDirection(adv.adviceType);
        // Both values are differences of the remaining totals: timeToGo 300 with a previous 120
        // gives 180, and with no previous advice the full remaining value is kept.
        m.duration = adv.timeToGo - (prev == null ? 0 : prev.timeToGo);
        m.distance = adv.distanceToGo - (prev == null ? 0 : prev.distanceToGo);
		m.laneGuidance = new LaneGuidance();

		for(int i = 0; i < adv.lanes.size(); ++i) {
			IntPair advanceLaneInfo = adv.lanes.get(i);
			m.laneGuidance.lanes.add(LaneInformation.fromAdviceData(i + 1, advanceLaneInfo));
			// Every lane is listed, but only lanes whose pair reports hasFirst() are also added,
			// by the same 1-based number, to maneuverLanes.
			if (advanceLaneInfo.hasFirst()) {
				m.laneGuidance.maneuverLanes.add(i + 1);
			}
		}

		return m;
	}

    /**
     * Writes laneGuidance as {"lanes": [...], "maneuverLanes": [...]}. Unlike the other toJSON
     * methods, it returns an empty object rather than null when a put fails.
     */
    public static JSONObject toJSON(Maneuver maneuver) {
        try {
            JSONObject data = new JSONObject();

            data.put("maneuverPoint", GeoPoint.toJSON(maneuver.maneuverPoint));
            data.put("distance", maneuver.distance);
            data.put("duration", maneuver.duration);
            data.put("details", maneuver.details);
            data.put("maneuverType", maneuver.maneuverType);
            data.put("towardsRoadName", maneuver.towardsRoadName);
            // Codes outside 50 to 57 give a null direction, so the key is left out.
            if (maneuver.compassDirection != null) {
                data.put("compassDirection", maneuver.compassDirection);
            }
            data.put("exit", maneuver.exit);

            JSONArray lanes = new JSONArray();
            for (int i = 0; i < maneuver.laneGuidance.lanes.size(); i++) {
                lanes.put(i, LaneInformation.toJSON(maneuver.laneGuidance.lanes.get(i)));
            }
            JSONArray laneGuidanceLanes = new JSONArray();
            for (int i = 0; i < maneuver.laneGuidance.maneuverLanes.size(); i++) {
                laneGuidanceLanes.put(i, maneuver.laneGuidance.maneuverLanes.get(i));
            }
            JSONObject lg = new JSONObject();
            lg.put("lanes", lanes);
            lg.put("maneuverLanes", laneGuidanceLanes);
            data.put("laneGuidance", lg);

            return data;
        } catch (JSONException ignore) {
        }
        return new JSONObject();
    }

	private static class LaneGuidance {
        final ArrayList<LaneInformation> lanes = new ArrayList<>();
        final ArrayList<Integer> maneuverLanes = new ArrayList<>();

		LaneGuidance() {
		}
	}

	private Maneuver() {
	}

	/**
	 * Only codes 50 to 57 give a direction, the same codes toWeblinkMtype names HEAD_*. Every
	 * other code, -1 included, gives null, so the early -1 check returns what the switch would.
	 */
	private static String toWeblinkCompassDirection(int adv) {
		// -1 means no advice
		if (adv == -1) return null;
		switch (adv) {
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
		return null;
	}

	/**
	 * Both roundabout ranges map to the exit number by offset: 26 and 42 give "1", 44 gives "3",
	 * and 33 and 49 give "8". Any other code returns nextStreetName, so for ordinary turns the
	 * exit field carries the next street's name and may be null.
	 */
	private static String toWeblinkExit(NavAdvice adv) {
		// roundabout exits: 26-33 counter-clockwise, 42-49 clockwise
		switch (adv.adviceType) {
			case 42:
			case 26:
				return "1";
			case 43:
			case 27:
				return "2";
			case 44:
			case 28:
				return "3";
			case 45:
			case 29:
				return "4";
			case 46:
			case 30:
				return "5";
			case 47:
			case 31:
				return "6";
			case 48:
			case 32:
				return "7";
			case 49:
			case 33:
				return "8";
		}
		return adv.nextStreetName;
	}

	/**
	 * Every code from 0 to 72 has its own name, and -1, other negative codes and values above 72
	 * give UNKNOWN. The cases are not in numeric order, so search the whole switch before adding a
	 * code.
	 */
	private static String toWeblinkMtype(int advice) {
		if (advice == -1)  return "UNKNOWN";
		switch (advice) {
			case 0:
				return "LEFT";
			case 1:
				return "HARD_LEFT";
			case 2:
				return "SLIGHT_LEFT";
			case 3:
				return "RIGHT";
			case 4:
				return "HARD_RIGHT";
			case 5:
				return "SLIGHT_RIGHT";
			case 7:
				return "STRAIGHT";
			case 6:
				return "U-TURN";
			case 8:
				return "DESTINATION_AHEAD";
			case 9:
				return "EXIT_HIGHWAY_RIGHT";
			case 10:
				return "ENTER_HIGHWAY_RIGHT";
			case 26:
				return "ROUNDABOUT_EXIT_1_CCW";
			case 27:
				return "ROUNDABOUT_EXIT_2_CCW";
			case 28:
				return "ROUNDABOUT_EXIT_3_CCW";
			case 29:
				return "ROUNDABOUT_EXIT_4_CCW";
			case 30:
				return "ROUNDABOUT_EXIT_5_CCW";
			case 31:
				return "ROUNDABOUT_EXIT_6_CCW";
			case 32:
				return "ROUNDABOUT_EXIT_7_CCW";
			case 33:
				return "ROUNDABOUT_EXIT_8_CCW";
			case 42:
				return "ROUNDABOUT_EXIT_1_CW";
			case 43:
				return "ROUNDABOUT_EXIT_2_CW";
			case 44:
				return "ROUNDABOUT_EXIT_3_CW";
			case 45:
				return "ROUNDABOUT_EXIT_4_CW";
			case 46:
				return "ROUNDABOUT_EXIT_5_CW";
			case 47:
				return "ROUNDABOUT_EXIT_6_CW";
			case 48:
				return "ROUNDABOUT_EXIT_7_CW";
			case 49:
				return "ROUNDABOUT_EXIT_8_CW";
			case 34:
				return "EXIT_HIGHWAY_LEFT";
			case 35:
				return "ENTER_HIGHWAY_LEFT";
			case 36:
				return "ENTER_FERRY";
			case 37:
				return "EXIT_FERRY";
			case 21:
				return "STRAIGHT_AT_NEXT";
			case 11:
				return "LEFT_AT_NEXT";
			case 12:
				return "RIGHT_AT_NEXT";
			case 19:
				return "SLIGHT_LEFT_AT_NEXT";
			case 20:
				return "SLIGHT_RIGHT_AT_NEXT";
			case 17:
				return "HARD_LEFT_AT_NEXT";
			case 18:
				return "HARD_RIGHT_AT_NEXT";
			case 13:
				return "LEFT_AT_END";
			case 14:
				return "RIGHT_AT_END";
			case 15:
				return "FORK_LEFT";
			case 16:
				return "FORK_RIGHT";
			case 38:
				return "TUNNEL";
			case 39:
				return "BRIDGE";
			case 40:
				return "BORDER_CROSSING";
			case 41:
				return "U-TURN_CW";
			case 23:
				return "LEFT_AFTER_RIGHT_CURVE";
			case 22:
				return "LEFT_AFTER_LEFT_CURVE";
			case 24:
				return "RIGHT_AFTER_RIGHT_CURVE";
			case 25:
				return "RIGHT_AFTER_LEFT_CURVE";
			case 50:
				return "HEAD_NORTH";
			case 51:
				return "HEAD_NORTH_EAST";
			case 52:
				return "HEAD_EAST";
			case 53:
				return "HEAD_SOUTH_EAST";
			case 54:
				return "HEAD_SOUTH";
			case 55:
				return "HEAD_SOUTH_WEST";
			case 56:
				return "HEAD_WEST";
			case 57:
				return "HEAD_NORTH_WEST";
			// Codes 58 to 64 run from HARD_RIGHT up to HARD_LEFT, while the _CW set, 65 to 71,
			// runs the other way, from HARD_LEFT to HARD_RIGHT.
			case 64:
				return "ROUNDABOUT_HARD_LEFT";
			case 63:
				return "ROUNDABOUT_LEFT";
			case 62:
				return "ROUNDABOUT_SLIGHT_LEFT";
			case 61:
				return "ROUNDABOUT_STRAIGHT";
			case 60:
				return "ROUNDABOUT_SLIGHT_RIGHT";
			case 59:
				return "ROUNDABOUT_RIGHT";
			case 58:
				return "ROUNDABOUT_HARD_RIGHT";
			case 65:
				return "ROUNDABOUT_HARD_LEFT_CW";
			case 66:
				return "ROUNDABOUT_LEFT_CW";
			case 67:
				return "ROUNDABOUT_SLIGHT_LEFT_CW";
			case 68:
				return "ROUNDABOUT_STRAIGHT_CW";
			case 69:
				return "ROUNDABOUT_SLIGHT_RIGHT_CW";
			case 70:
				return "ROUNDABOUT_RIGHT_CW";
			case 71:
				return "ROUNDABOUT_HARD_RIGHT_CW";
			case 72:
				return "WAYPOINT_AHEAD";
			default:
				return "UNKNOWN";
		}
	}
}
