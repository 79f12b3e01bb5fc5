/*
 * Converts a named place between this immutable value, JSON, the r0_2 type and a URL-parameter or
 * "lat long" string. GeoPoint carries the coordinates in each conversion. The query string is
 * filled only by fromLocationString and read only by toGeoAddress.
 */
package hr.zalritro.arthur.weblink.types;

import h0.r0_2;

import hr.zalritro.arthur.weblink.WeblinkService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Location {
    public final String name;
    public final GeoPoint geoPoint;
    public final String address;
    public final String queryString;

    public Location(String name, GeoPoint geoPoint, String address, String queryString) {
        this.name = name;
        this.geoPoint = geoPoint;
        this.address = address;
        this.queryString = queryString;
    }

    /**
     * Reads fields a and b as longitude and latitude and builds the address as d() + ", " + c();
     * altitude is always 0 and the query string is empty.
     */
    public static Location fromGeoAddress(r0_2 address) {
        return new Location(address.g, new GeoPoint(address.a, address.b, 0), address.d() + ", " + address.c(), "");
    }
    /**
     * Same conversion as fromGeoAddress, returned directly as JSON.
     */
    public static JSONObject jsonFromGeoAddress(r0_2 address) {
        Location location = new Location(address.g, new GeoPoint(address.a, address.b, 0), address.d() + ", " + address.c(), "");
        return Location.toJSON(location);
    }

    public static r0_2 toGeoAddress(Location location) {
        r0_2 geoAddress = r0_2.b(location.geoPoint.longitude, location.geoPoint.latitude);
        geoAddress.g = location.name;
        // When both coordinates read back as 0.0, the stored query string is copied into field e;
        // otherwise e keeps whatever r0_2.b gave it.
        if (geoAddress.a == 0.0 && geoAddress.b == 0.0) {
            geoAddress.e = location.queryString;
        }

        return geoAddress;
    }

    /**
     * A missing "geoPoint" gives (0, 0, 0). A geoPoint without "long" or "lat" gets NaN for that
     * value, because optDouble without a fallback returns NaN, and GeoPoint.toJSON would then
     * return null. Name and address default to empty, and the query string is always empty.
     */
    public static Location fromJSON(JSONObject locationJson) {
        JSONObject geoPointJson = locationJson.optJSONObject("geoPoint");

        GeoPoint geoPoint = new GeoPoint(0, 0, 0);

        if (geoPointJson != null) {
            geoPoint = new GeoPoint(
                    geoPointJson.optDouble("long"),
                    geoPointJson.optDouble("lat"),
                    geoPointJson.optInt("altitude", 0));
        }

        return new Location(
                locationJson.optString("name", ""),
                geoPoint,
                locationJson.optString("address", ""),
                "");
    }

    public static JSONObject toJSON(Location location) {
        JSONObject locationJson;

        try {
            locationJson = new JSONObject();
            // queryString is not written, so a JSON round trip loses it. A null result from
            // GeoPoint.toJSON leaves the "geoPoint" key out, since org.json removes a key put with
            // null.
            locationJson.put("name", location.name);

            locationJson.put("geoPoint", GeoPoint.toJSON(location.geoPoint));
            locationJson.put("address", location.address);

            return locationJson;

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Parameters named name, address, lat and long fill the fields; other keys are ignored and
     * unparseable numbers become 0.
     */
    public static Location fromLocationString(String locationString) {
        String locationName = "";
        String address = "";
        float lat = 0.0f;
        float lon = 0.0f;

        Map<String, String> locationDataMap = WeblinkService.convertUrlParamsToMap(locationString);
        for (Map.Entry<String, String> mapItem : locationDataMap.entrySet()) {
            switch (mapItem.getKey()) {
                case "name":
                    locationName = mapItem.getValue();
                    break;
                case "address":
                    address = mapItem.getValue();
                    break;
                case "lat":
                    lat = safeFloat(mapItem.getValue());
                    break;
                case "long":
                    lon = safeFloat(mapItem.getValue());
                    break;
            }
        }

        // Only when both values are 0 is the whole string tried as two space-separated numbers,
        // latitude first, so "45.8 15.9" gives lat 45.8 and lon 15.9. Any other token count keeps
        // 0, 0, and values are held as floats.
        if (lat == 0.0f && lon == 0.0f) {
            // no coordinates in the parameters: try the "lat long" form
            String[] components = locationString.split(" ");
            if (components.length == 2) {
                lat = safeFloat(components[0]);
                lon = safeFloat(components[1]);
            }
        }

        return new Location(
                locationName,
                new GeoPoint(lon, lat, 0),
                address,
                locationString);
    }

    /**
     * Any parse failure, including a null string, yields 0.
     */
    private static float safeFloat(String str) {
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            return 0.0f;
        }
    }

}
