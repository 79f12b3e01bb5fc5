/*
 * Runs the app under WeblinkHost.App, so each test starts with freshly loaded plug-ins, car links
 * and WebLink SDK, then uses WeblinkHost to connect a host and checks the effects: which car link
 * is active, restriction levels, a presentation on a second display with text input, and speech
 * and tone audio sent to host streams. Results are read from EngineTrace, cleared in @Before after
 * start. @After disconnects a host that is still connected and destroys the plug-ins for the
 * activity, so the next app start begins clean.
 */
package hr.zalritro.arthur.wlcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.solrelio.wrapped.weblink.sdk.WEBLINK;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.StartTest;
import hr.zalritro.arthur.common.TextInputCallback;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.plugins.Plugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;

/** The WebLink car link, with the host played through the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WeblinkHost.App.class)
public class WeblinkCarlinkTest {
    /**
     * The name CarLinks reports as active while a host is connected.
     */
    static final String LINK = "hr.zalritro.arthur.weblink.WeblinkCarlink";
    App app;

    @Before
    public void start() throws Exception {
        app = StartTest.start();
        EngineTrace.clear();
    }

    @After
    public void stop() {
        if (WEBLINK.M0().X0()) WeblinkHost.disconnect();
        Plugins.getInstance().onActivityDestroyed(app);
    }

    @Test
    public void aHostConnectingMakesWeblinkTheCurrentLink() throws Exception {
        assertFalse(CarLinks.getInstance().isLinkActive(LINK));
        // connect binds every host interface, broadcasts the connection and idles, so the check
        // can follow at once.
        WeblinkHost.connect();
        assertTrue(CarLinks.getInstance().isLinkActive(LINK));
        // the driver-distraction listener, added before that service was bound, hears the host's level
        assertTrue(EngineTrace.text(), EngineTrace.text().contains("carStateChanged(2, 0)"));

        WeblinkHost.disconnect();
        assertFalse(CarLinks.getInstance().isLinkActive(LINK));
    }

    @Test
    public void aRestrictionLevelReachesTheEngine() throws Exception {
        WeblinkHost.connect();
        // The host's level 2 reaches the engine as carStateChanged(2, 1), and level 0 as
        // carStateChanged(2, 0).
        WeblinkHost.restrictions.set(2);
        assertTrue(EngineTrace.text(), EngineTrace.text().contains("carStateChanged(2, 1)"));
        WeblinkHost.restrictions.set(0);
        // endsWith makes the reset to 0 the latest trace line, not just an earlier one.
        assertTrue(EngineTrace.text().trim().endsWith("carStateChanged(2, 0)"));
    }

    @Test
    public void presentationModeShowsTheEngineOnTheCarDisplayWithTextInput() throws Exception {
        WeblinkHost.connect();
        // Adds an 800x480 dp secondary display whose id is used to fetch the Display for the
        // presentation.
        int id = ShadowDisplayManager.addDisplay("w800dp-h480dp");
        Display display = ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(id);
        WEBLINK.M0().startPresentation(display);
        // Idling lets the presentation dialog be shown on the main looper.
        WeblinkHost.idle();

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof ExternalPresentation);
        assertTrue(shown.isShowing());
        assertEquals(id, shown.getContext().getDisplay().getDisplayId());
        ViewGroup root = shown.findViewById(android.R.id.content);
        // The GL view is the first child of the first child of the dialog's content view.
        AppGLDialogView gl = (AppGLDialogView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(gl).getFakeSurfaceHolder();
        // Robolectric surfaces fire no callbacks, so the test calls created and changed with
        // 800x480 itself, which makes the engine create a renderer for the view's screen id.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
        }
        String trace = EngineTrace.text();
        assertTrue(trace, trace.contains("carStateChanged(5, 1)"));
        assertTrue(trace, trace.contains("createRenderer(" + gl.getScreenId() + ", "));

        // the engine asks for text on that screen; the car keyboard types into the editor
        TextInputCallback input = new TextInputCallback(gl.getScreenId(), 20f);
        input.show(0, 0, 400, 60);
        View editor = root.findViewWithTag(TextInputCallback.EDITOR_ID);
        assertNotNull(editor);
        assertTrue(WEBLINK.M0().typeText("Ilica 1"));
        assertEquals("Ilica 1", input.getText());
        // KEYCODE_BACK is 4, hence key(screenId, 4, 0, 1) in the trace.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(EngineTrace.text(), EngineTrace.text().contains("key(" + gl.getScreenId() + ", 4, 0, 1)"));

        // Stopping hides the dialog and reports carStateChanged(5, 0), the reverse of the 5, 1
        // seen when it appeared.
        WEBLINK.M0().stopPresentation();
        assertFalse(shown.isShowing());
        assertTrue(EngineTrace.text().contains("carStateChanged(5, 0)"));
    }

    @Test
    public void speechAndTonesGoToWeblinkStreamsWhileConnected() throws Exception {
        WeblinkHost.connect();
        assertEquals(2, Plugins.getInstance().requestFocus());
        assertTrue(Plugins.getInstance().audioData(new byte[640], 0, 640));
        // Host streams are kept by stream type: speech arrives on type 7 at 16000 Hz, tones on
        // type 6.
        WeblinkHost.Stream speech = WeblinkHost.audio.streams.get(7);
        assertEquals(16000, speech.format.getSampleRate());
        assertEquals(640, speech.played.size());

        assertTrue(Plugins.getInstance().playTone("beep.wav", new byte[882]));
        // The tone arrives asynchronously, so this waits up to 100 × 20 ms = 2 s for stream 6 to
        // exist and receive bytes.
        for (int i = 0; i < 100 && (WeblinkHost.audio.streams.get(6) == null
                || WeblinkHost.audio.streams.get(6).played.size() == 0); i++) Thread.sleep(20);
        assertEquals(882, WeblinkHost.audio.streams.get(6).played.size());
        // 44100 × 2 = 88200 bytes per second.
        assertEquals(44100 * 2, WeblinkHost.audio.streams.get(6).format.getBytesPerSecond());

        WeblinkHost.disconnect();
        Plugins.getInstance().audioData(new byte[100], 0, 100);
        // After disconnect the speech data no longer reaches the old stream, so it still holds 640
        // bytes.
        assertEquals(640, speech.played.size());
    }
}
