/*
 * Holds an immutable longitude, latitude and whole-number altitude, and writes them to JSON under
 * lat, long and altitude.
 */
package hr.zalritro.arthur.wlcommon.types;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPoint {
	public final double longitude;
	public final double latitude;
    public final int altitude;

    public GeoPoint(double longitude, double latitude, int altitude) {
		this.longitude = longitude;
		this.latitude = latitude;
        this.altitude = altitude;
	}

    /**
     * Returns null instead of throwing when put() rejects a value, which org.json does for NaN or
     * infinite doubles.
     */
    public static JSONObject toJSON(GeoPoint geoPoint) {
        try {
            JSONObject data = new JSONObject();
            data.put("lat", geoPoint.latitude);
            data.put("long", geoPoint.longitude);
            data.put("altitude", geoPoint.altitude);
            return data;
        } catch (JSONException ignore) {
        }
        return null;
    }
}
