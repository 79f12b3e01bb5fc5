// Stand-in for androidx.car.app.AppManager (Car App Library, not on Maven Central): the car service
// that takes the app's map surface callback; the host calls it with the car's surface.
package androidx.car.app;

public class AppManager {
    private SurfaceCallback mSurfaceCallback;

    public void setSurfaceCallback(SurfaceCallback surfaceCallback) {
        mSurfaceCallback = surfaceCallback;
    }

    /** What the host draws the car's surface through. */
    public SurfaceCallback getSurfaceCallback() {
        return mSurfaceCallback;
    }
}
