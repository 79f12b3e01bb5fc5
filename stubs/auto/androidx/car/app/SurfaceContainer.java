// Stand-in for androidx.car.app.SurfaceContainer (Car App Library, not on Maven Central): the car's
// surface and its size as the host hands them.
package androidx.car.app;

import android.view.Surface;

public class SurfaceContainer {
    private final Surface mSurface;
    private final int mWidth, mHeight, mDpi;

    public SurfaceContainer(Surface surface, int width, int height, int dpi) {
        mSurface = surface;
        mWidth = width;
        mHeight = height;
        mDpi = dpi;
    }

    public Surface getSurface() { return mSurface; }

    public int getWidth() { return mWidth; }

    public int getHeight() { return mHeight; }

    public int getDpi() { return mDpi; }
}
