package hr.zalritro.plugins.android_auto;

import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;

import app.navigation.DisplayFlags;

import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.ScreenData;

import java.util.Locale;

/**
 * Map view, rendering directly into a surface. Handles all gestures from the user (scroll, fling, scale).
 */
public class AndroidAutoSurfaceView implements FrameScheduler.FrameListener, SurfaceCallback
{
    private final static String TAG = "AndroidAutoSurfaceView";

    private final ScreenData mScreenData;
    private final long mScreenId;
    private Surface mSurface;

    /** Flags for opening the main screen view of Android Auto as a normal screen. */
    public static final int FLAGS = 655391;

    /** Flags for opening the cluster view. */
    public static final int CLUSTER_FLAGS = 786436;

    /** Create a map view in given screen that we were listening to. */
    public AndroidAutoSurfaceView(int matchflags)
    {
        ScreenData data = ScreenData.byMatchingFlags(matchflags);
        if( data != null) {
            mScreenData = data;
            mScreenId = mScreenData.screenId;
        } else {
            Log.e(TAG, "AndroidAuto Screen does not exist!");
            mScreenData = null;
            mScreenId = 0;
        }
    }

    @Override
    public void onScroll(float distanceX, float distanceY)
    {
        Utils.apiFor(mScreenData.screenFlags).callCustomApiWithFlag("android_auto_api", false, (s, e) -> {
        }, "map_pan", distanceX, distanceY);
        Utils.trackingStopped();
    }

    @Override
    public void onFling(float velocityX, float velocityY)
    {
        Utils.apiFor(mScreenData.screenFlags).callCustomApiWithFlag("android_auto_api", false, (s, e) -> {
        }, "map_fling", velocityX, velocityY);
        Utils.trackingStopped();
    }

    @Override
    public void onScale(float focusX, float focusY, float scaleFactor)
    {
        Utils.apiFor(mScreenData.screenFlags).callCustomApiWithFlag("android_auto_api", false, (s, e) -> {
        }, "map_scale", focusX, focusY, scaleFactor);
        Utils.trackingStopped();
    }

    @Override
    public void onVisibleAreaChanged(@NonNull Rect visibleArea)
    {
        Utils.apiFor(mScreenData.screenFlags).setMapSafeArea(
                visibleArea.left, visibleArea.top, 
                visibleArea.right - visibleArea.left, visibleArea.bottom - visibleArea.top, 
                200, (s) -> Log.d(TAG, "visible area changed " + visibleArea));
    }

    @Override
    public void onStableAreaChanged(@NonNull Rect stableArea)
    {
        Log.d(TAG, "stable area changed " + stableArea);
    }

    @Override
    public void onSurfaceAvailable(@NonNull SurfaceContainer surfaceContainer)
    {
        boolean dimChanged = mSurface != surfaceContainer.getSurface();
        mSurface = surfaceContainer.getSurface();
        // Create or recreate the renderer only if the surface has changed.
        // We do not need to recreate the renderer if we are just getting a size change
        mScreenData.update(surfaceContainer.getWidth(), surfaceContainer.getHeight(), surfaceContainer.getDpi());

        if( dimChanged )
            surfaceCreated();
        else
            sizeChanged();
    }

    @Override
    public void onClick(float x, float y)
    {
        SurfaceCallback.super.onClick(x, y);
    }

    @Override
    public void onSurfaceDestroyed(@NonNull SurfaceContainer surfaceContainer)
    {
        FrameScheduler.peekInstance().removeListener(this);

        if( mSurface != null ) {
            mSurface.release();
            mSurface = null;
        }
        mScreenData.update(0, 0, 0);
    }

    //--------------------------------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------------------------------

    /** Surface was created, we have a new Surface to call upon. */
    void surfaceCreated()
    {
        Log.d(TAG, String.format(Locale.US, "surfaceCreated (%d x %d), %s",
                mScreenData.width, mScreenData.height, DisplayFlags.describeFlags(mScreenData.screenFlags)));

        // Surface was created or changed. If we already have a renderer then
        // ask it to recreate, saves memory and stuff
        if( mScreenData.renderer == 0 ) {
            mScreenData.renderer = Natives.createRenderer(mScreenId, mSurface, 257);
        } else {
            Natives.recreateWindow(mScreenData.renderer, mSurface);
        }

        Natives.sizeChanged(mScreenId, mScreenData);
        Natives.pauseScreen(mScreenId, false);
        FrameScheduler f = FrameScheduler.peekInstance();
        f.addListener(this);
    }

    /** Surface size has changed, recalculate draw areas. */
    void sizeChanged()
    {
        Log.d(TAG, String.format(Locale.US, "surfaceChanged (%d x %d), %s",
                mScreenData.width, mScreenData.height, DisplayFlags.describeFlags(mScreenData.screenFlags)));
        Natives.pauseScreen(mScreenId, false);
        Natives.sizeChanged(mScreenId, mScreenData);
        if( mScreenData.renderer != 0 )
            Natives.paintFrame(mScreenData.renderer, true, null);
    }

    //--------------------------------------------------------------------------------
    // Methods for interfacing with arthur
    //--------------------------------------------------------------------------------

    @Override
    public void onFrame()
    {
        if( null == mScreenData || 0 == mScreenData.width || 0 == mScreenData.height )
            return;

        if( mScreenData.renderer != 0 )
            Natives.paintFrame(mScreenData.renderer, false,  null);
    }
}
