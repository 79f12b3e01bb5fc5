// Stand-in for androidx.car.app.AppManager (Car App Library, not on Maven Central): the car service
// that takes the app's map surface callback; the host hands it the car's surface and gestures.
package androidx.car.app;

import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.view.Surface;

public class AppManager {
    private SurfaceCallback mSurfaceCallback;
    private SurfaceContainer mSurface;

    public void setSurfaceCallback(SurfaceCallback surfaceCallback) {
        mSurfaceCallback = surfaceCallback;
    }

    /** What the host sends the user's gestures on the map to. */
    public SurfaceCallback getSurfaceCallback() {
        return mSurfaceCallback;
    }

    /** The host's surface, as large as the car display that the context describes. */
    void surfaceAvailable(CarContext carContext) {
        if (mSurfaceCallback == null) return;
        Configuration config = carContext.getResources().getConfiguration();
        int dpi = config.densityDpi;
        mSurface = new SurfaceContainer(new Surface(new SurfaceTexture(false)),
                config.screenWidthDp * dpi / 160, config.screenHeightDp * dpi / 160, dpi);
        mSurfaceCallback.onSurfaceAvailable(mSurface);
    }

    void surfaceDestroyed() {
        if (mSurfaceCallback == null || mSurface == null) return;
        mSurfaceCallback.onSurfaceDestroyed(mSurface);
        mSurface = null;
    }
}
