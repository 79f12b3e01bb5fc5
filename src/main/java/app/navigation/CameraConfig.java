/*
 * Holds the camera limit and distance read from a notification object, with 0 for any missing key.
 */
package app.navigation;

import org.json.JSONObject;

public class CameraConfig {
    public final int cameraLimit;
    public final int cameraDistance;

    private CameraConfig(JSONObject obj) {
        cameraLimit = obj.optInt("camera_limit");
        cameraDistance = obj.optInt("camera_distance");
    }

    public static CameraConfig fromJson(final JSONObject obj) {
        return new CameraConfig(obj);
    }
}
