/*
 * Turns one lane's direction bit flags into a numbered lane with a list of direction names, and
 * writes that lane to JSON as laneNumber plus a turnDirections array.
 */
package hr.zalritro.arthur.wlcommon.types;

import app.navigation.IntPair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LaneInformation {
    public final int laneNumber;
    public final ArrayList<String> turnDirections;

    private LaneInformation(int laneNumber, ArrayList<String> turnDirections) {
        this.laneNumber = laneNumber;
        this.turnDirections = turnDirections;
    }

    /**
     * The bits are tested in the order right, left, straight, so the list keeps that order
     * whatever the flags. For example, 6 gives [LEFT, STRAIGHT], 0 gives an empty list, and higher
     * bits such as 8 are ignored. num is stored as given; Maneuver passes 1-based indexes.
     */
    static LaneInformation fromAdviceData(int num, IntPair data) {
        ArrayList<String> dirs = new ArrayList<>();
        // bit flags: 1 = right, 2 = straight, 4 = left
        int directionFlags = data.second;
        if ((directionFlags & 0x1) != 0) {
            dirs.add("RIGHT");
        }
        if ((directionFlags & 0x4) != 0) {
            dirs.add("LEFT");
        }
        if ((directionFlags & 0x2) != 0) {
            dirs.add("STRAIGHT");
        }
        return new LaneInformation(num, dirs);
    }

    public static JSONObject toJSON(LaneInformation laneInfo) {
        try {
            JSONObject data = new JSONObject();
            data.put("laneNumber", laneInfo.laneNumber);
            JSONArray dirs = new JSONArray();
            for (int i=0; i < laneInfo.turnDirections.size(); i++) {
                dirs.put(i, laneInfo.turnDirections.get(i));
            }
            data.put("turnDirections", dirs);
            return data;
        } catch (JSONException ignore) {
        }
        return null;
    }
}
