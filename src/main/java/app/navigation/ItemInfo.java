/*
 * Holds an item id and attribute value read from a change entry, each defaulting to 0.
 */
package app.navigation;

import org.json.JSONObject;

public class ItemInfo {
    public final int itemId;
    public final int attributes;

    private ItemInfo(JSONObject obj) {
        this.itemId = obj.optInt("item_id", 0);
        this.attributes = obj.optInt("attributes", 0);
    }

    public static ItemInfo fromJson(final JSONObject obj) {
        // A null object gives null rather than an instance full of zeros.
        if (obj == null)
            return null;
        return new ItemInfo(obj);
    }
}
