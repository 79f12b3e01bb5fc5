/*
 * Snapshot of a position update parsed from JSON. Location comes from the projected "pt" object,
 * and speed, course, limits, camera data, road type, country, street name and units are read as
 * plain keys, with missing integers becoming 0.
 */
package app.navigation;

import org.json.JSONObject;

public class PositionData {
    public final int altitude;
    public final int cameraDistance;
    public final int cameraLimit;
    public final int countryCode;
    public final int course;
    public final String currentStreetName;
    public final double latitude;
    public final double longitude;
    public final int quality;
    public final int roadType;
    public final int speed;
    public final int speedLimit;
    public final int utc;
    /**
     * The only non-final field; the constructor sets it from "units", defaulting to 0.
     */
    public int units;

    private PositionData(JSONObject jSONObject) {
        this.units = 0;
        JSONObject optJSONObject = jSONObject.optJSONObject("pt");
        // Without a "pt" object both coordinates are 0.0 rather than NaN.
        if (optJSONObject != null) {
            Place.CoordinatePair latLon = Place.Projection.toLatLon(optJSONObject.optInt("x"), optJSONObject.optInt("y"));
            this.longitude = ((Double) latLon.first).doubleValue();
            this.latitude = ((Double) latLon.second).doubleValue();
        } else {
            this.latitude = 0.0d;
            this.longitude = 0.0d;
        }
        this.speed = jSONObject.optInt("speed");
        this.course = jSONObject.optInt("course");
        this.utc = jSONObject.optInt("utc");
        this.quality = jSONObject.optInt("quality");
        this.altitude = jSONObject.optInt("altitude");
        this.speedLimit = jSONObject.optInt("speed_limit");
        this.cameraLimit = jSONObject.optInt("camera_limit");
        this.cameraDistance = jSONObject.optInt("camera_distance");
        this.roadType = jSONObject.optInt("road_type", 0);
        this.countryCode = jSONObject.optInt("country_code", 0);
        this.currentStreetName = NavigationApi.optStringOrEmpty(jSONObject, "current_street_name");
        this.units = jSONObject.optInt("units");
    }

    /**
     * Does no null check, so a null argument throws NullPointerException inside the constructor.
     */
    public static PositionData fromJson(JSONObject jSONObject) {
        return new PositionData(jSONObject);
    }
}
