/*
 * Provides start(), which other tests call to bring the app up with its map running. It grants
 * location, launches App and plays the window's part for the map's surface. It then runs the main
 * looper long enough for frames to happen. The tests read EngineTrace to check the engine calls
 * made at start, check that removing another frame listener neither backgrounds the map nor stops
 * painting, and check that App can be torn down before its map ever got a surface.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Starts the app as the launcher does, gives the map its surface as the window would, and
     * lets the frame loop run.
     */
    public static App start() throws Exception {
        // Without these permissions App finishes at once and starts NoPermissionsActivity, as
        // PermissionScreensTest shows, so the map would never be set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        App app = Robolectric.buildActivity(App.class).setup().get();
        RelativeLayout container = app.findViewById(ViewIds.surfaceContainer);
        // The map's view is expected to be the container's first child; the cast throws if another
        // view comes first.
        CarGlSurfaceView surface = (CarGlSurfaceView) container.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Each registered callback gets created and then changed at 480 by 800 in RGBA_8888, the
        // order a real surface goes through.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        }
        // The main looper is paused under Robolectric, so delayed frame work runs only when the
        // clock is advanced; 500 ms lets several frames run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return app;
    }

    @Test
    public void appStartsTheEngineAndPaintsTheMap() throws Exception {
        // Cleared before start so that the trace holds only this start's calls.
        EngineTrace.clear();
        App app = start();

        assertTrue(RuntimeEnvironment.getApplication() instanceof AppClass);
        assertNotNull(app.findViewById(ViewIds.surfaceContainer));
        String trace = EngineTrace.text();
        assertTrue(trace, trace.contains("start()"));
        // a screen and renderer made by an earlier start in this process are reused (ScreenData is per process)
        assertTrue(trace, trace.contains("createScreen() = ") || trace.contains("sizeChanged("));
        // Either call is accepted, for the same per-process reuse as the screen above.
        assertTrue(trace, trace.contains("createRenderer(") || trace.contains("recreateWindow("));
        assertTrue(trace, trace.contains("paintFrame("));
        assertTrue(trace, trace.contains("processInputs()"));
        assertTrue(AppClass.getInstance().isStarted());
    }

    @Test
    public void theMapStaysInTheForegroundWhenAnotherScreenCloses() throws Exception {
        start();
        // A do-nothing listener takes the place of another screen's frames.
        FrameScheduler.FrameListener carScreen = () -> { };
        FrameScheduler.getInstance().addListener(carScreen);
        EngineTrace.clear();
        // Removing the extra listener must leave the map's own listener driving frames: within 100
        // ms there must be no background(1) call, and painting must go on.
        FrameScheduler.getInstance().removeListener(carScreen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String trace = EngineTrace.text();
        assertFalse(trace, trace.contains("background(1)"));
        assertTrue(trace, trace.contains("paintFrame("));
    }

    @Test
    public void theAppClosesBeforeTheMapHasItsSurface() {
        // the map's view leaves the window without ever having had a surface
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // No surface callback is ever invoked here, so pause, stop and destroy run against a view
        // that never had a surface; the test passes if none of them throws.
        Robolectric.buildActivity(App.class).setup().pause().stop().destroy();
    }
}
