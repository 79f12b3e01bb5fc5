/*
 * Holds one address or point of interest, converts it to and from JSON, and keeps both degrees and
 * integer projected coordinates. When a "pt" object is present, fromJson derives latitude and
 * longitude from it through Projection, and setCoordinates does the reverse. CoordinatePair
 * carries the two results of each Projection conversion: Longs from toPoint and Doubles from
 * toLatLon.
 */
package app.navigation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place {
    public String city;
    public String postalCode;
    public String street;
    public String houseNumber;
    public String name;
    public String poi;
    public String country;
    public String phone;
    public String area;
    public String type;
    public double latitude;
    public double longitude;
    public int pointX;
    public int pointY;
    public int iso;
    public double confidence;
    public int distance;
    public int duration;
    public String icon;
    public String color;
    public String[] formattedLines;
    /**
     * Bit field read by isFavorite, hasAttribute4 and hasAttribute8; fromJson fills it from
     * "attributes", and toJson does not write it.
     */
    private int attributes;

    /**
     * Text fields start as empty strings, but icon, color and formattedLines stay null and iso
     * stays 0 unless fromJson fills them.
     */
    public Place() {
        this.city = "";
        this.postalCode = "";
        this.street = "";
        this.houseNumber = "";
        this.name = "";
        this.poi = "";
        this.country = "";
        this.phone = "";
        this.area = "";
        this.type = "";
        this.pointX = 0;
        this.pointY = 0;
        this.confidence = 0.0;
    }

    public static Place fromJson(JSONObject jSONObject) {
        int i = 0;
        if (jSONObject == null) {
            return null;
        }
        Place place = new Place();
        // optDouble yields NaN when the key is missing, so these stay NaN unless a "pt" object
        // below replaces them.
        place.latitude = jSONObject.optDouble("latitude");
        place.longitude = jSONObject.optDouble("longitude");
        place.name = NavigationApi.optStringOrEmpty(jSONObject, "name");
        place.country = NavigationApi.optStringOrEmpty(jSONObject, "country");
        place.city = NavigationApi.optStringOrEmpty(jSONObject, "city");
        place.area = NavigationApi.optStringOrEmpty(jSONObject, "area");
        place.postalCode = NavigationApi.optStringOrEmpty(jSONObject, "PLZ");
        place.street = NavigationApi.optStringOrEmpty(jSONObject, "street");
        place.houseNumber = NavigationApi.optStringOrEmpty(jSONObject, "house_no");
        place.poi = NavigationApi.optStringOrEmpty(jSONObject, "POI");
        place.type = NavigationApi.optStringOrEmpty(jSONObject, "type");
        place.phone = NavigationApi.optStringOrEmpty(jSONObject, "phone");
        place.distance = jSONObject.optInt("distance");
        place.duration = jSONObject.optInt("duration");
        // iso defaults to -1 here, unlike the 0 left by the constructor.
        place.iso = jSONObject.optInt("iso", -1);
        place.confidence = jSONObject.optDouble("confidence", 0.0d);
        place.icon = jSONObject.optString("icon", "symbol.svg#ga_address");
        place.color = jSONObject.optString("color", "white");
        place.attributes = jSONObject.optInt("attributes", 0);
        JSONObject optJSONObject = jSONObject.optJSONObject("pt");
        if (optJSONObject != null) {
            int optInt = optJSONObject.optInt("x");
            place.pointX = optInt;
            place.pointY = optJSONObject.optInt("y");
            // The projected point overrides any "latitude" and "longitude" keys; e.g. x 745654
            // becomes a longitude of about 0.99999994.
            CoordinatePair latLon = Projection.toLatLon(optInt, place.pointY);
            place.longitude = ((Double) latLon.first).doubleValue();
            place.latitude = ((Double) latLon.second).doubleValue();
        }
        JSONArray optJSONArray = jSONObject.optJSONArray("formatted");
        if (optJSONArray != null) {
            place.formattedLines = new String[optJSONArray.length()];
            // Copies each entry as a string with "" as fallback, then returns; a missing
            // "formatted" key leaves formattedLines null.
            while (true) {
                String[] strArr = place.formattedLines;
                if (i >= strArr.length) {
                    return place;
                }
                strArr[i] = optJSONArray.optString(i, "");
                i++;
            }
        } else {
            return place;
        }
    }

    /**
     * Takes longitude first; setCoordinates fills both the degree fields and the projected point.
     */
    public static Place of(double longitude, double latitude) {
        Place place = new Place();
        place.setCoordinates(longitude, latitude);
        return place;
    }

    /**
     * Writes the same keys fromJson reads, except name, distance, duration and attributes.
     * JSONObject.put throws JSONException for NaN or infinite doubles, as fromJson leaves for a
     * place without coordinate keys or "pt".
     */
    public static JSONObject toJson(Place place) throws JSONException {
        JSONObject put = new JSONObject().put("country", place.country).put("longitude", place.longitude).put("latitude", place.latitude).put("city", place.city).put("area", place.area).put("PLZ", place.postalCode).put("street", place.street).put("house_no", place.houseNumber).put("POI", place.poi).put("type", place.type).put("phone", place.phone).put("iso", place.iso).put("confidence", place.confidence).put("icon", place.icon).put("color", place.color);
        // Fills the projected point from degrees when it was never set; this changes the passed
        // Place, and a place with a zero latitude or longitude keeps pt at 0,0.
        if (place.pointX == 0 && place.pointY == 0 && place.latitude != 0.0d && place.longitude != 0.0d) {
            place.setCoordinates(place.longitude, place.latitude);
        }
        put.put("pt", new JSONObject().put("x", place.pointX).put("y", place.pointY));
        String[] strArr = place.formattedLines;
        if (strArr != null && strArr.length > 0) {
            JSONArray jSONArray = new JSONArray();
            for (int i = 0; i < place.formattedLines.length; i++) {
                jSONArray.put(i, place.formattedLines[i]);
            }
            put.put("formatted", jSONArray);
        }
        return put;
    }

    public String getSecondLine() {
        String[] strArr = this.formattedLines;
        // Returns "" when fewer than two lines exist, so callers need no null check.
        return strArr != null && strArr.length > 1 ? strArr[1] : "";
    }

    public String getFirstLine() {
        String[] strArr = this.formattedLines;
        return strArr != null && strArr.length > 0 ? strArr[0] : "";
    }

    /**
     * These read raw bits from "attributes". Only bit 2 can be changed, through setFavorite.
     */
    public boolean isFavorite() {
        return (this.attributes & 2) != 0;
    }

    public boolean hasAttribute4() {
        return (this.attributes & 4) != 0;
    }

    public boolean hasAttribute8() {
        return (this.attributes & 8) != 0;
    }

    public void setFavorite(boolean z) {
        if (z) {
            this.attributes |= 2;
        } else {
            // -3 is ~2, so only the favorite bit is cleared and bits 4 and 8 are kept.
            this.attributes &= -3;
        }
    }

    public void setCoordinates(double longitude, double latitude) {
        CoordinatePair point = Projection.toPoint(longitude, latitude);
        // toPoint returns boxed Longs, narrowed to int here; longitude 1.0 gives x 745654 and
        // latitude 0 gives y 0.
        this.pointX = ((Long) point.first).intValue();
        this.pointY = ((Long) point.second).intValue();
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /** Converts between degrees and the integer Mercator coordinates used in "pt" objects. */
    public static abstract class Projection {
        /**
         * Longitude scales linearly to x; latitude is converted to radians, passed through
         * ln(tan(lat/2 + π/4)), then scaled and rounded.
         */
        public static CoordinatePair toPoint(double longitude, double latitude) {
            return new CoordinatePair(Long.valueOf(Math.round(longitude * 745654.0444444445d)), Long.valueOf(Math.round(Math.log(Math.tan((latitude * 0.017453292519943295d * 0.5d) + 0.7853981633974483d)) * 4.272282972352698E7d)));
        }

        public static CoordinatePair toLatLon(int x, int y) {
            // Inverse of toPoint, with first as longitude and second as latitude; because toPoint
            // rounds, a round trip can shift a value, e.g. 1.0 degree comes back as about
            // 0.99999994.
            return new CoordinatePair(Double.valueOf(x * 1.341104507446289E-6d), Double.valueOf(((Math.atan(Math.exp(y * 2.3406689268274554E-8d)) * 2.0d) - 1.5707963267948966d) * 57.29577951308232d));
        }
    }

    /**
     * Untyped pair; callers cast first and second to Long or Double depending on which Projection
     * method made it, and a mismatched cast throws ClassCastException.
     */
    public static class CoordinatePair {
        public final Object first;
        public final Object second;

        CoordinatePair(Object obj, Object obj2) {
            this.first = obj;
            this.second = obj2;
        }
    }
}
