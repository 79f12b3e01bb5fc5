/*
 * Immutable longitude, latitude and altitude triple with a JSON form keyed "lat", "long" and
 * "altitude".
 */
package hr.zalritro.arthur.weblink.types;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPoint {
    public final double longitude;
    public final double latitude;
    public final int altitude;

    /**
     * Argument order is longitude, latitude, altitude.
     */
    public GeoPoint(double x, double y, int z) {
        this.longitude = x;
        this.latitude = y;
        this.altitude = z;
    }

    public static JSONObject toJSON(GeoPoint point) {
        JSONObject geoPointJson;

        try {
            // org.json rejects NaN and infinite doubles with JSONException, and then null is
            // returned instead of a partial object.
            geoPointJson = new JSONObject();
            geoPointJson.put("lat", point.latitude);
            geoPointJson.put("long", point.longitude);
            geoPointJson.put("altitude", point.altitude);
            return geoPointJson;
        } catch (JSONException e) {
            return null;
        }
    }
}
