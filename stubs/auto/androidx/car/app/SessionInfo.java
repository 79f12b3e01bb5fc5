// Stand-in for androidx.car.app.SessionInfo (Car App Library, not on Maven Central): which car
// display a session is for.
package androidx.car.app;

public class SessionInfo {
    public static final int DISPLAY_TYPE_MAIN = 0;
    public static final int DISPLAY_TYPE_CLUSTER = 1;
    private final int mDisplayType;

    public SessionInfo(int displayType, String sessionId) {
        mDisplayType = displayType;
    }

    public int getDisplayType() {
        return mDisplayType;
    }
}
