/*
 * Tests the Pioneer car link with the unit's launcher package and its ExtScreenService installed
 * in the package manager. Before each test the link singletons are rebuilt, so CarLinks loads its
 * links for that package state. The tests call the link's kit listener, taken from mAAM2,
 * directly. They then check CarLinks' active link, the PioneerActivity that the link starts and
 * its surface, and the engine trace. After each test, advanced app mode is stopped if a link is
 * loaded.
 */
package hr.zalritro.arthur.pioneer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;

import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.ScreenData;
import hr.zalritro.arthur.common.TextInputCallback;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.plugins.Plugins;
import jp.selvedex.ce.aam2.AAM2Kit_Lib.PioneerKitWrapper;
import jp.selvedex.mbg.pioneerkit.ExtDeviceSpecInfo;
import jp.selvedex.mbg.pioneerkit.ExtLocation;
import jp.selvedex.mbg.pioneerkit.IExtLocationListener;
import jp.selvedex.mbg.pioneerkit.IExtRequiredListener;

/**
 * The unit's launcher is installed. The kit stand-in certifies no app, so the tests begin behind
 * its gate: they call the link's kit listeners as the kit does once an app is certified.
 */
@RunWith(RobolectricTestRunner.class)
public class PioneerCarlinkTest {
    /**
     * Class name of the link, used as the key for CarLinks.getLoadedLink.
     */
    private static final String LINK = "hr.zalritro.arthur.pioneer.PioneerCarlink";
    private Application app;

    /** The app's process ends and a new one starts: the singletons of AppClass.onCreate are made again. */
    static void freshProcess(Application app) throws Exception {
        // The old CarLinks gets exitApplication first. Then each class's static "instance" field
        // is set to null, so the next getInstance() builds a new object; renaming that field makes
        // getDeclaredField throw NoSuchFieldException.
        CarLinks.getInstance().exitApplication(app);
        for (Class<?> c : new Class<?>[]{CarLinks.class, Plugins.class, FrameScheduler.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Plugins are registered with the application before a new FrameScheduler is made.
        Plugins.getInstance().registerApplication(app);
        FrameScheduler.getInstance();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's exact class, so a field declared in a
        // superclass is not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The loaded PioneerCarlink's listener that the kit calls. */
    private static IExtRequiredListener kit() throws Exception {
        return (IExtRequiredListener) field(link(), "mAAM2");
    }

    private static Object link() {
        // Returns null when the link was not loaded, as happens without the launcher.
        return CarLinks.getInstance().getLoadedLink(LINK);
    }

    /** Starts the activity that the link asked for and gives its view a surface, as the window would. */
    private PioneerSurfaceView openScreen() throws Exception {
        // Must follow onStartAdvancedAppMode, since the activity read here is the one the link
        // started.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PioneerActivity.class.getName(), started.getComponent().getClassName());
        PioneerActivity activity = Robolectric.buildActivity(PioneerActivity.class, started).setup().get();
        PioneerSurfaceView view = (PioneerSurfaceView) field(activity, "mMainView");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Only surfaceChanged is called, at 800 by 480 in RGB_565; unlike StartTest,
        // surfaceCreated is not.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceChanged(holder, PixelFormat.RGB_565, 800, 480);
        return view;
    }

    @Before
    public void installLauncher() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "jp.selvedex.mbg.appradio.AppRadioLauncher";
        pm.installPackage(launcher);
        // The service answers the "com.extscreen.service" action, so a query for that action
        // resolves to the launcher.
        ComponentName service = new ComponentName(launcher.packageName, "jp.selvedex.mbg.appradio.AppRadioService.app.ExtScreenService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter("com.extscreen.service"));
        // Run after the package is installed, so the rebuilt CarLinks finds the launcher when it
        // loads its links.
        freshProcess(app);
        EngineTrace.clear();
    }

    /** The unit leaves advanced app mode, so that the next test finds the phone's own link. */
    @After
    public void disconnect() throws Exception {
        // The guard covers the test without the launcher, where no link is loaded and kit() would
        // fail.
        if (link() != null)
            kit().onStopAdvancedAppMode();
    }

    @Test
    public void theKitStartsNothingForTheUncertifiedApp() throws Exception {
        assertNotNull(link());
        // The kit's own entry point is called; for the uncertified app it never calls the link's
        // listener, so nothing follows.
        PioneerKitWrapper.startAdvancedAppMode(1);

        assertFalse(CarLinks.getInstance().hasActiveLink());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(EngineTrace.text(), EngineTrace.text().contains("carStateChanged"));
    }

    @Test
    public void advancedAppModeMakesPioneerCurrentAndShowsTheEngineScreen() throws Exception {
        // With ExtDeviceSpecInfo(0) no location plugin appears, as the last-but-one test checks;
        // these tests need only the screen.
        kit().onStartAdvancedAppMode(new ExtDeviceSpecInfo(0));
        assertTrue(CarLinks.getInstance().hasActiveLink());

        PioneerSurfaceView view = openScreen();
        // The GL thread's part: Robolectric has no GL, so the test calls the renderer as it would.
        view.new Renderer().onSurfaceChanged(null, 800, 480);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        String trace = EngineTrace.text();
        // Entering advanced app mode reports carStateChanged(5, 1), and leaving it reports (5, 0).
        assertTrue(trace, trace.contains("carStateChanged(5, 1)"));
        // The renderer must be created for the screen id the view holds in mScreenId.
        assertTrue(trace, trace.contains("createRenderer(" + field(view, "mScreenId") + ", "));
        assertTrue(trace, trace.contains("paintFrame("));

        // Stopping the mode drops the active link and finishes the activity that showed the map.
        kit().onStopAdvancedAppMode();
        assertFalse(CarLinks.getInstance().hasActiveLink());
        assertTrue(((PioneerActivity) view.getContext()).isFinishing());
        assertTrue(EngineTrace.text().contains("carStateChanged(5, 0)"));
    }

    @Test
    public void engineTextInputShowsOnThePioneerScreen() throws Exception {
        kit().onStartAdvancedAppMode(new ExtDeviceSpecInfo(0));
        // mScreenId is boxed, so it is read as a Long.
        long screen = (Long) field(openScreen(), "mScreenId");

        TextInputCallback input = (TextInputCallback) Callback.instance().createTextInput(screen, 24f);
        input.show(10, 10, 410, 60);
        // The editor is found by tag in that screen's root view, so the text input is placed on
        // the Pioneer screen's views.
        EditText editor = ScreenData.getRootView(screen).findViewWithTag(TextInputCallback.EDITOR_ID);
        assertTrue(input.isVisible());
        // Text typed in the editor must be readable from the input at once, with no looper idle.
        editor.setText("Ilica 1");
        assertEquals("Ilica 1", input.getText());
    }

    @Test
    public void driveStateReachesTheEngine() throws Exception {
        kit().onStartAdvancedAppMode(new ExtDeviceSpecInfo(0));
        kit().onReceiveDriveStopping(false);
        kit().onReceiveDriveStopping(true);

        String trace = EngineTrace.text();
        int parked = trace.indexOf("carStateChanged(2, 0)");
        int driving = trace.indexOf("carStateChanged(2, 1)");
        // Only onStartAdvancedAppMode runs between the trace clear and the false call, so the
        // first (2, 0) comes from the start of the mode. After it, false must give (2, 1), and
        // true must give (2, 0) again later.
        assertTrue(trace, parked >= 0 && driving > parked && trace.indexOf("carStateChanged(2, 0)", driving) > driving);
    }

    @Test
    public void unitGpsBecomesTheEngineLocation() throws Exception {
        kit().onStartAdvancedAppMode(new ExtDeviceSpecInfo(1));
        IExtLocationListener gps = (IExtLocationListener) field(link(), "mLocationListener");
        // The engine gets latitude, longitude and the time, then this constructor's sixth, fifth
        // and fourth values (5, 13.5, 90), with coordinates printed to six decimals; the value 120
        // is not in the checked part.
        gps.onReceiveLocation(new ExtLocation(45.815, 15.9819, 120, 90, 13.5f, 5, true, 1700000000000L));
        // A second of idle time, so that the location has been forwarded before the trace is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        String trace = EngineTrace.text();
        assertTrue(trace, trace.contains("setLocation(45.815000, 15.981900, 1700000000000, 5, 13.5, 90"));
    }

    @Test
    public void unitWithoutGpsLeavesThePhoneLocation() throws Exception {
        kit().onStartAdvancedAppMode(new ExtDeviceSpecInfo(0));

        // With spec 0 the phone keeps providing the location, because no location plugin is
        // registered.
        assertFalse(Plugins.getInstance().hasLocation());
    }

    @Test
    public void withoutTheLauncherTheLinkIsNotLoaded() throws Exception {
        // The package is deleted before rebuilding, so the new CarLinks does not find the launcher
        // and does not load the link.
        shadowOf(app.getPackageManager()).deletePackage("jp.selvedex.mbg.appradio.AppRadioLauncher");
        freshProcess(app);

        assertNull(link());
    }
}
