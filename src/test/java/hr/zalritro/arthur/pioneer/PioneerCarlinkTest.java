package hr.zalritro.arthur.pioneer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.plugins.Plugins;
import jp.selvedex.ce.aam2.AAM2Kit_Lib.PioneerKitWrapper;
import jp.selvedex.mbg.pioneerkit.ExtLocation;

/**
 * The head unit is played through the kit's stand-in: its launcher is installed, then it starts
 * the app on its screen, reports the drive state and its GPS.
 */
@RunWith(RobolectricTestRunner.class)
public class PioneerCarlinkTest {
    private static final String LINK = "hr.zalritro.arthur.pioneer.PioneerCarlink";
    private Application app;

    /** The app's process ends and a new one starts: the singletons of AppClass.onCreate are made again. */
    static void freshProcess(Application app) throws Exception {
        CarLinks.getInstance().exitApplication(app);
        for (Class<?> c : new Class<?>[]{CarLinks.class, Plugins.class, FrameScheduler.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Plugins.getInstance().registerApplication(app);
        FrameScheduler.getInstance();
    }

    @Before
    public void installLauncher() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "jp.selvedex.mbg.appradio.AppRadioLauncher";
        pm.installPackage(launcher);
        ComponentName service = new ComponentName(launcher.packageName, "jp.selvedex.mbg.appradio.AppRadioService.app.ExtScreenService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter("com.extscreen.service"));
        freshProcess(app);
        EngineTrace.clear();
    }

    @After
    public void unitOff() {
        PioneerKitWrapper.stopAdvancedAppMode();
        PioneerKitWrapper.setDriveStopping(true);
    }

    @Test
    public void unitStartingTheAppMakesPioneerCurrentAndShowsTheEngineScreen() throws Exception {
        assertTrue(CarLinks.getInstance().isPluginLoaded(LINK));
        PioneerKitWrapper.startAdvancedAppMode(0);

        assertTrue(CarLinks.getInstance().isLinkActive(LINK));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PioneerActivity.class.getName(), started.getComponent().getClassName());

        PioneerActivity activity = Robolectric.buildActivity(PioneerActivity.class, started).setup().get();
        PioneerSurfaceView view = (PioneerSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceChanged(holder, PixelFormat.RGB_565, 800, 480);
        // The GL thread's part: Robolectric has no GL, so the test calls the renderer as it would.
        view.new Renderer().onSurfaceChanged(null, 800, 480);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        String trace = EngineTrace.text();
        assertTrue(trace, trace.contains("carStateChanged(5, 1)"));
        assertTrue(trace, trace.contains("createScreen() = "));
        assertTrue(trace, trace.contains("createRenderer("));
        assertTrue(trace, trace.contains("paintFrame("));

        PioneerKitWrapper.stopAdvancedAppMode();
        assertFalse(CarLinks.getInstance().isLinkActive(LINK));
        assertTrue(activity.isFinishing());
        assertTrue(EngineTrace.text().contains("carStateChanged(5, 0)"));
    }

    @Test
    public void driveStateReachesTheEngine() throws Exception {
        PioneerKitWrapper.startAdvancedAppMode(0);
        PioneerKitWrapper.setDriveStopping(false);
        PioneerKitWrapper.setDriveStopping(true);

        String trace = EngineTrace.text();
        int parked = trace.indexOf("carStateChanged(2, 0)");
        int driving = trace.indexOf("carStateChanged(2, 1)");
        assertTrue(trace, parked >= 0 && driving > parked && trace.indexOf("carStateChanged(2, 0)", driving) > driving);
    }

    @Test
    public void unitGpsBecomesTheEngineLocation() throws Exception {
        PioneerKitWrapper.startAdvancedAppMode(1);
        PioneerKitWrapper.sendLocation(new ExtLocation(45.815, 15.9819, 120, 90, 13.5f, 5, true, 1700000000000L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        String trace = EngineTrace.text();
        assertTrue(trace, trace.contains("setLocation(45.815000, 15.981900, 1700000000000, 5, 13.5, 90"));
    }

    @Test
    public void unitWithoutGpsLeavesThePhoneLocation() throws Exception {
        PioneerKitWrapper.startAdvancedAppMode(0);
        PioneerKitWrapper.sendLocation(new ExtLocation(45.815, 15.9819, 120, 90, 13.5f, 5, true, 1700000000000L));

        assertFalse(Plugins.getInstance().hasLocation());
    }

    @Test
    public void withoutTheLauncherTheLinkIsNotLoaded() throws Exception {
        shadowOf(app.getPackageManager()).deletePackage("jp.selvedex.mbg.appradio.AppRadioLauncher");
        freshProcess(app);

        PioneerKitWrapper.startAdvancedAppMode(0);
        assertFalse(CarLinks.getInstance().isLinkActive(LINK));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
