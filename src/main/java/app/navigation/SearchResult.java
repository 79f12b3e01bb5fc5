/*
 * Pairs a parsed Place with an attributes bit field from a search result object.
 */
package app.navigation;

import org.json.JSONObject;

public class SearchResult {
    public final int attributes;
    public final Place place;

    private SearchResult(JSONObject jSONObject) {
        this.place = Place.fromJson(jSONObject.optJSONObject("place"));
        this.attributes = jSONObject.optInt("attributes", 0);
    }

    public static SearchResult fromJson(JSONObject jSONObject) {
        SearchResult searchResult;
        // Returns null for a null object or when "place" is missing or not an object, so a
        // non-null result always has a place.
        if (jSONObject == null || (searchResult = new SearchResult(jSONObject)) == null || searchResult.place == null) {
            return null;
        }
        return searchResult;
    }
}
