// Stand-in for androidx.car.app.SurfaceCallback (Car App Library, not on Maven Central): what the
// host calls with the car's map surface and the user's gestures on it.
package androidx.car.app;

import android.graphics.Rect;

public interface SurfaceCallback {
    default void onSurfaceAvailable(SurfaceContainer surfaceContainer) {}

    default void onVisibleAreaChanged(Rect visibleArea) {}

    default void onStableAreaChanged(Rect stableArea) {}

    default void onSurfaceDestroyed(SurfaceContainer surfaceContainer) {}

    default void onScroll(float distanceX, float distanceY) {}

    default void onFling(float velocityX, float velocityY) {}

    default void onScale(float focusX, float focusY, float scaleFactor) {}

    default void onClick(float x, float y) {}
}
