/*
 * Tests the Bosch car link against MySpinServerSDK driven as a head unit would drive it
 * (connection, vehicle data, call state, focus keys, audio focus answers), checking CarLinks,
 * Plugins and the engine calls in EngineTrace. Every test starts from freshProcess, and unplug
 * disconnects after each one so no link stays active into the next.
 */
package hr.zalritro.arthur.bosch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.Window;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.audiomanagement.AudioRequestResult;
import com.bosch.myspin.serversdk.audiomanagement.AudioStatus;
import com.bosch.myspin.serversdk.audiomanagement.AudioType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.StartTest;
import hr.zalritro.arthur.common.TextInputCallback;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.plugins.Plugins;

/**
 * The head unit is played through the mySPIN SDK stand-in: it connects, sends vehicle data, call
 * states and focus keys, and answers audio focus requests.
 */
@RunWith(RobolectricTestRunner.class)
public class BoschCarlinkTest {
    static final String LINK = "hr.zalritro.arthur.bosch.BoschCarlink";
    /**
     * An NMEA RMC sentence: 4807.038 N and 01131.000 E are degrees and minutes, and 022.4 is the
     * speed in knots.
     */
    static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";
    private MySpinServerSDK unit;

    /** A new app process: the SDK and the singletons that AppClass.onCreate makes are made again. */
    static MySpinServerSDK freshProcess(Application app) throws Exception {
        // Runs on the old CarLinks before its instance is cleared, so the previous link is shut
        // down first.
        CarLinks.getInstance().exitApplication(app);
        // Clearing each private instance field makes the next getInstance or sharedInstance build
        // a new object, as a new process would.
        for (Class<?> c : new Class<?>[]{MySpinServerSDK.class, CarLinks.class, Plugins.class, FrameScheduler.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Plugins.getInstance().registerApplication(app);
        FrameScheduler.getInstance();
        EngineTrace.clear();
        return MySpinServerSDK.sharedInstance();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Before
    public void setUp() throws Exception {
        unit = freshProcess(RuntimeEnvironment.getApplication());
    }

    @After
    public void unplug() {
        // Disconnecting and draining the looper lets the disconnect's queued work finish inside
        // this test.
        unit.setConnected(false);
        idle();
    }

    @Test
    public void headUnitConnectingMakesBoschCurrent() throws Exception {
        // Asserted without idling, so connecting updates CarLinks and the engine at once:
        // carStateChanged(1, 1) on connect, (1, 0) on disconnect.
        unit.setConnected(true);
        assertTrue(CarLinks.getInstance().isLinkActive(LINK));
        assertTrue(EngineTrace.text().contains("carStateChanged(1, 1)"));

        unit.setConnected(false);
        assertFalse(CarLinks.getInstance().isLinkActive(LINK));
        assertTrue(EngineTrace.text().contains("carStateChanged(1, 0)"));
    }

    @Test
    public void positionSentenceBecomesTheLinkLocation() throws Exception {
        unit.positionInformation = true;
        unit.setConnected(true);
        unit.sendVehicleData(1, RMC);

        idle();
        String trace = EngineTrace.text();
        // 48°07.038' gives 48 + 7.038/60 = 48.1173 and 11°31' gives 11.51666…, whose last digit
        // may vary with rounding; 22.4 knots × 0.514444 = 11.5236 m/s, and 84.4 is the course from
        // the sentence.
        assertTrue(trace, Pattern.compile("setLocation\\(48\\.117300, 11\\.51666\\d, 764426119000, 5, 11\\.5236, 84\\.4,").matcher(trace).find());

        // a fix without time and a void fix keep the last one
        unit.sendVehicleData(1, "$GPRMC,,A,4500.000,N,01500.000,E,0,0,230394,,");
        unit.sendVehicleData(1, "$GPRMC,123520,V,4500.000,N,01500.000,E,0,0,230394,,");
        // Read straight from Plugins, so the kept fix is checked without another looper pass.
        assertEquals(764426119000L, Plugins.getInstance().getLocation().getTime());
    }

    @Test
    public void movingAndNightReachTheEngineAndItsApi() throws Exception {
        showOnHeadUnit();
        unit.sendVehicleData(2, true);
        unit.sendVehicleData(3, true);
        unit.sendVehicleData(3, false);
        idle();

        String trace = EngineTrace.text();
        assertTrue(trace, trace.contains("carStateChanged(2, 1)"));
        int night = trace.indexOf("\"set_display_mode\",\"screen_flags\":589824,\"arguments\":[2]");
        // Vehicle data 2 must show as carStateChanged(2, 1); the display-mode request with
        // argument 2, from 3 turning on, must come before the one with argument 1, from 3 turning
        // off.
        assertTrue(trace, night >= 0 && trace.indexOf("\"set_display_mode\",\"screen_flags\":589824,\"arguments\":[1]") > night);
    }

    @Test
    public void callMarksTheLinkInCall() throws Exception {
        unit.setConnected(true);
        // State 2 marks the call and 0 ends it; Plugins reflects both at once, with no looper
        // pass.
        unit.sendPhoneCallState(2);
        assertTrue(Plugins.getInstance().isInCall());
        unit.sendPhoneCallState(0);
        assertFalse(Plugins.getInstance().isInCall());
    }

    @Test
    public void audioFocusIsAskedAndGivenBack() throws Exception {
        unit.audioHandling = true;
        unit.setConnected(true);
        // requestFocus returns 1 when the unit opens the audio with no error, and the unit then
        // holds CriticalAnnouncement focus until abandonFocus.
        assertEquals(1, ask(AudioStatus.Open, AudioRequestResult.NoError));
        assertEquals(AudioType.CriticalAnnouncement, unit.audioFocus());
        Plugins.getInstance().abandonFocus();
        assertNull(unit.audioFocus());

        // a refused request is given back at once
        assertEquals(-1, ask(AudioStatus.Undefined, AudioRequestResult.Undefined));
        assertNull(unit.audioFocus());
    }

    private int ask(AudioStatus status, AudioRequestResult result) throws Exception {
        // requestFocus returns only after the unit answers, so it runs on its own thread while
        // this one waits for the request to reach the unit, answers it and takes the result within
        // 5 seconds.
        FutureTask<Integer> request = new FutureTask<>(Plugins.getInstance()::requestFocus);
        new Thread(request).start();
        while (unit.audioFocus() == null)
            Thread.sleep(5);
        unit.answerAudioFocus(status, result);
        return request.get(5, TimeUnit.SECONDS);
    }

    /** Starts the app, connects the head unit and gives the presentation's map its surface as the window would. */
    private Window showOnHeadUnit() throws Exception {
        StartTest.start();
        unit.setConnected(true);
        idle();
        Window window = unit.presentationWindow();
        ViewGroup content = window.findViewById(android.R.id.content);
        BoschGLDialogView view = (BoschGLDialogView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The test calls each registered callback itself, created before changed, with an 800x480
        // surface, as a window would report it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
        }
        return window;
    }

    @Test
    public void presentationShowsOnTheHeadUnitDisplay() throws Exception {
        Window window = showOnHeadUnit();
        // The presentation's context is on the head unit's display, named mySPIN, and its text
        // editor, found by TextInputCallback.EDITOR_ID, is a BoschPresentation.CustomEdit.
        assertEquals("mySPIN", window.getContext().getDisplay().getName());
        assertTrue(window.getDecorView().findViewWithTag(TextInputCallback.EDITOR_ID) instanceof BoschPresentation.CustomEdit);

        unit.setConnected(false);
        idle();
        assertNull(unit.presentationWindow());
        // After disconnecting, the presentation is gone and the engine's renderer is destroyed.
        assertTrue(EngineTrace.text().contains("destroyRenderer("));
    }

    @Test
    public void focusKeyOfATwoWheelerReachesTheEngine() throws Exception {
        unit.twoWheeler = true;
        unit.focusControl = true;
        showOnHeadUnit();
        // Cleared after showing, so the whole-trace match below sees only the key events.
        EngineTrace.clear();

        unit.sendFocusControlEvent(KeyEvent.ACTION_DOWN, 1000);
        unit.sendFocusControlEvent(2000, 1000);
        unit.sendFocusControlEvent(KeyEvent.ACTION_UP, 1000);
        String trace = EngineTrace.text();
        // Exactly two key lines with code 21, down then up: the event with action 2000 between
        // them adds nothing.
        assertTrue(trace, trace.matches("(?s)key\\(\\d+, 21, 0, 1\\)\nkey\\(\\d+, 21, 0, 0\\)\n"));
    }
}
