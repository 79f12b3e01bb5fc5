/*
 * Converts a place between the navigation Place type, a JSON object and a parameter-style location
 * string, keeping name, coordinates, address and the raw query text. Only string parsing fills the
 * query text. toGeoAddress() uses it as the street when no coordinates were found, and toJSON()
 * leaves it out.
 */
package hr.zalritro.arthur.wlcommon.types;

import hr.zalritro.arthur.wlcommon.WeblinkService;

import app.navigation.Place;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Location {
	public final String name;
	public final GeoPoint geoPoint;
	public final String address;
	public final String queryString;

    public Location(String name, GeoPoint geoPoint, String address, String query) {
		this.name = name;
		this.geoPoint = geoPoint;
		this.address = address;
		this.queryString = query;
	}

	/**
	 * Altitude is always 0, the address joins the two Place lines with ", ", and the query is
	 * empty.
	 */
	public static Location fromGeoAddress(Place place) {
        return new Location(place.name,
                new GeoPoint(place.longitude, place.latitude, 0),
                place.getFirstLine() + ", " + place.getSecondLine(),
				"");
	}

	/**
	 * A missing geoPoint gives 0, 0, 0. A geoPoint lacking lat or long gets NaN from optDouble,
	 * which GeoPoint.toJSON later cannot write.
	 */
	public static Location fromJSON(JSONObject jsonObject) {
        JSONObject geo = jsonObject.optJSONObject("geoPoint");
        GeoPoint point = new GeoPoint(0, 0, 0);
        if (geo != null) {
            point = new GeoPoint(geo.optDouble("long"), geo.optDouble("lat"), geo.optInt("altitude", 0));
        }
		return new Location(jsonObject.optString("name", ""), point, jsonObject.optString("address", ""), "");
	}

	/**
	 * Reads lat, long, address and name from the parameter map and ignores other keys; coordinates
	 * pass through float, so only about seven significant digits survive.
	 */
	public static Location fromLocationString(String locStr) {
        Map<String, String> map = WeblinkService.convertUrlParamsToMap(locStr);

        String name = "";
        String address = "";
        float longitude = 0;
        float latitude = 0;

        for(Map.Entry<String, String> entry : map.entrySet()) {
            switch (entry.getKey()) {
                case "lat":
                    latitude = safeFloat(entry.getValue());
                    break;
                case "long":
                    longitude = safeFloat(entry.getValue());
                    break;
                case "address":
                    address = entry.getValue();
                    break;
                case "name":
                    name = entry.getValue();
                    break;
            }
        }

        // fall back to a "lat long" pair separated by a space
        if (latitude == 0 && longitude == 0) {
            // Runs only when both coordinates are still 0, which includes a real 0, 0 point. If
            // the map gave no coordinates, "45.5 16.25" yields latitude 45.5 and longitude 16.25;
            // any other number of space-separated parts leaves both at 0.
            String[] coords = locStr.split(" ");
            if (coords.length == 2) {
                latitude = safeFloat(coords[0]);
                longitude = safeFloat(coords[1]);
            }
        }
		return new Location(name, new GeoPoint(longitude, latitude, 0), address, locStr);
	}

    /**
     * Any parse failure, including a null value, returns 0.
     */
    private static float safeFloat(String val) {
		try {
			return Float.parseFloat(val);
		} catch (Exception ignore) {
		}
		return 0;
	}

	public static Place toGeoAddress(Location loc) {
        Place addr = Place.of(loc.geoPoint.longitude, loc.geoPoint.latitude);
        addr.name = loc.name;
        if (addr.longitude == 0 && addr.latitude == 0) {
            addr.street = loc.queryString;
        }
		return addr;
	}

    /**
     * A null from GeoPoint.toJSON, or a null name or address, makes org.json drop that key rather
     * than write null.
     */
    public static JSONObject toJSON(Location loc) {
        try {
            JSONObject data = new JSONObject();
            data.put("name", loc.name);
            data.put("geoPoint", GeoPoint.toJSON(loc.geoPoint));
            data.put("address", loc.address);
            return data;
        } catch (JSONException ignore) {
        }
        return null;
    }

	public static JSONObject jsonFromGeoAddress(Place place) {
		return toJSON(Location.fromGeoAddress(place));
	}
}
