/*
 * Describes one lane by its number and the turn directions allowed from it, built from a bit field
 * and written out as JSON.
 */
package hr.zalritro.arthur.weblink.types;

import h0.q0_2;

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
     * Maps bits of adviceLane.a to direction names in a fixed order: 1 gives RIGHT, 4 gives LEFT
     * and 2 gives STRAIGHT. So a value of 5 yields [RIGHT, LEFT], and 0 yields an empty list.
     */
    static LaneInformation fromAdviceData( int laneNumber, q0_2 adviceLane) {
        ArrayList<String> directions =  new ArrayList<>();
        if ((adviceLane.a & 1) != 0) {
            directions.add("RIGHT");
        }
        if ((adviceLane.a & 4) != 0) {
            directions.add("LEFT");
        }
        if ((adviceLane.a & 2) != 0) {
            directions.add("STRAIGHT");
        }
        return new LaneInformation(laneNumber, directions);
    }

    public static JSONObject toJSON(LaneInformation laneInformation) {
        JSONObject lInfoJSON;
        try {
            lInfoJSON = new JSONObject();

            lInfoJSON.put("laneNumber", laneInformation.laneNumber);

            JSONArray directionsArray = new JSONArray();
            // Copies the directions in list order, producing for example
            // {"laneNumber":2,"turnDirections":["STRAIGHT"]}.
            for (int j = 0; j < laneInformation.turnDirections.size(); j++) {
                directionsArray.put(j, laneInformation.turnDirections.get(j));
            }

            lInfoJSON.put("turnDirections", directionsArray);

        } catch (JSONException e) {
            return null;
        }

        return lInfoJSON;
    }
}
