/*
 * Reads one entry of a voices list: missing strings become empty and a missing selected flag
 * becomes false.
 */
package app.navigation;

import org.json.JSONObject;

public class Voice {
    public final String voiceId;
    public final String voiceName;
    public final String language;
    public final boolean selected;


    private Voice(JSONObject obj) {
        this.voiceId = obj.optString("id");
        this.voiceName = obj.optString("name");
        this.language = obj.optString("language");
        this.selected = obj.optBoolean("selected");

    }

    public static Voice fromJson(final JSONObject obj) {
        return new Voice(obj);
    }
}
