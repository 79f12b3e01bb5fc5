/*
 * Acts as the engine toward Callback and the helper objects it creates, and checks the Android
 * side through Robolectric shadows. The helpers cover speech output, PCM audio tracks and tones,
 * contacts collection, popups, media and web views over the map, text input and speech
 * recognition. Work that finishes on other threads is awaited by polling with await, which idles
 * the main looper between checks. Tests that place views on a screen start the app first and take
 * the map screen's id from its GL surface view. Fake services come from install, and the nested
 * ContentProvider serves fixed contact rows.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.speech.RecognitionService;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import hr.zalritro.arthur.common.utils.CustomEditText;

/**
 * Plays the engine: calls Callback and the objects that it creates as the engine does, and checks
 * what the phone side did.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, so for roughly
     * five seconds, then fails if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The id of the map's screen once the app has started. */
    private static long mapScreen() throws Exception {
        // The first child of the surface container is taken as the map's GL view, and its exact
        // screen flags pick the ScreenData entry whose id is returned.
        ViewGroup container = StartTest.start().findViewById(ViewIds.surfaceContainer);
        return ScreenData.byExactFlags(((CarGlSurfaceView) container.getChildAt(0)).getScreenFlags()).screenId;
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Makes the package manager resolve the action to a service in the given package with the
     * system flag set, so that Callback finds an installed provider for it.
     */
    private static void install(String action, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = packageName;
        info.serviceInfo.name = "Service";
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        info.serviceInfo.applicationInfo.packageName = packageName;
        info.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    @Test
    public void speechListsVoicesAndSpeaksWithAudioFocus() throws Exception {
        install(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE, "com.example.tts");
        // createTTSPlayer's result is cast to the Android engine class, and the TTS service is
        // installed before it is made.
        ArthurTTS.AndroidTtsEngine tts = (ArthurTTS.AndroidTtsEngine) Callback.instance().createTTSPlayer();
        tts.initialize();
        TextToSpeech android = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init callback is fired by hand with SUCCESS, and status then reports 1.
        shadowOf(android).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(1, tts.status());
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-female", Locale.US, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));

        // The matching voice is listed as its name, its locale in underscore form and F, separated
        // by commas.
        assertEquals("en-us-x-female,en_US,F", tts.listVoices("en-US"));
        assertTrue(tts.initializeVoice("en-US", 0));
        tts.play("Turn left");
        await(() -> "Turn left".equals(shadowOf(android).getLastSpokenText()));
        AudioManager audio = (AudioManager) AppClass.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // After speaking, the engine object is the listener whose audio focus was abandoned, and
        // the focus it asked for was a transient gain that may duck.
        await(() -> shadowOf(audio).getLastAbandonedAudioFocusListener() == tts);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(audio).getLastAudioFocusRequest().durationHint);
        ArthurTTS.killEngine(app());
    }

    @Test
    public void soundIsPlayedThroughTheAudioTrack() throws Exception {
        List<byte[]> played = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        Callback callback = Callback.instance();
        // A rate of 22050 Hz, one channel and 16-bit PCM must give a positive buffer size.
        assertTrue(callback.audioGetBufferSize(22050, 1, AudioFormat.ENCODING_PCM_16BIT) > 0);

        // The returned object is the handle that every later audio call takes, and it is also the
        // focus listener checked below.
        Object player = callback.audioCreate(1, 22050, 1024);
        assertEquals(0, callback.audioPlay(player));
        // audioWrite returns the number of bytes taken, here 640, both before and after a flush.
        assertEquals(640, callback.audioWrite(player, new byte[640]));
        callback.audioFlush(player);
        assertEquals(640, callback.audioWrite(player, new byte[640]));
        callback.audioStop(player);
        // The focus is asked of the AudioManager that Callback took when it was created.
        java.lang.reflect.Field manager = Callback.class.getDeclaredField("mAudioManager");
        manager.setAccessible(true);
        assertSame(player, shadowOf((AudioManager) manager.get(callback)).getLastAbandonedAudioFocusListener());
        // After audioStop, a write returns -2 instead of a byte count.
        assertEquals(-2, callback.audioWrite(player, new byte[640]));
        callback.audioRelease(player);
        // Only the first piece of data that reached the track is checked: 640 bytes in one block.
        assertEquals(640, played.get(0).length);

        played.clear();
        callback.tonePlay("beep", new byte[]{1, 2, 3, 4});
        // Idling ResourceCleaner's looper is what lets the four tone bytes reach the track before
        // they are checked.
        shadowOf(util.ResourceCleaner.getInstance().getLooper()).idle();
        assertEquals(4, played.get(0).length);
    }

    /** The phone's contacts store: postal addresses and phone numbers. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so the test can switch the provider to empty results between two collections;
         * the test resets it at its end.
         */
        static boolean empty;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // When empty, every query returns a cursor with only the contact id column and no
            // rows.
            if (empty) return new MatrixCursor(new String[]{StructuredPostal.CONTACT_ID});
            // Postal rows give contact 1 a work address and contact 2 an other-type address. Any
            // other URI is answered with phone rows, both belonging to contact 1.
            if (uri.equals(StructuredPostal.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{StructuredPostal.CONTACT_ID,
                        StructuredPostal.DISPLAY_NAME, StructuredPostal.TYPE, StructuredPostal.FORMATTED_ADDRESS,
                        StructuredPostal.CITY, ContactsContract.Contacts.Entity.ACCOUNT_TYPE_AND_DATA_SET});
                cursor.addRow(new Object[]{1, "Ana", StructuredPostal.TYPE_WORK, "Ilica 1, Zagreb", "Zagreb", "local"});
                cursor.addRow(new Object[]{2, "Ivo", StructuredPostal.TYPE_OTHER, "Trg 2, Split", "Split", "local"});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.TYPE, Phone.NORMALIZED_NUMBER});
            cursor.addRow(new Object[]{1, Phone.TYPE_WORK, "+38511111"});
            cursor.addRow(new Object[]{1, Phone.TYPE_WORK_MOBILE, "+38591111"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactsAreCollectedWithTheirWorkAddressAndMobile() throws Exception {
        // The read-contacts permission is granted before collect runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering the provider under the contacts authority routes both the postal and the
        // phone queries to it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ArthurContacts contacts = (ArthurContacts) Callback.instance().createContactsCollector();

        contacts.collect();
        await(() -> contacts.status() == 1);
        Object[] collected = contacts.getContacts();
        // Contact 2, with only an other-type address and no phone rows, is left out. The kept
        // contact gets the #contact-work suffix, its city and the work-mobile number rather than
        // the work landline.
        assertEquals(1, collected.length);
        JSONObject ana = new JSONObject((String) collected[0]);
        assertEquals("Ana #contact-work", ana.getString("name"));
        assertEquals("Zagreb", ana.getString("addr_city"));
        assertEquals("+38591111", ana.getString("phone"));

        assertFalse(contacts.changed(0));
        // A change notification on the contacts URI, delivered once the main looper is idled,
        // makes changed(0) return true.
        app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(contacts.changed(0));

        // With the provider empty, a second collect ends with no contacts instead of the earlier
        // list.
        Contacts.empty = true;
        contacts.collect();
        await(() -> contacts.status() == 1);
        assertEquals(0, contacts.getContacts().length);
        Contacts.empty = false;
    }

    @Test
    public void popupShowsADialogAndReportsTheButton() throws Exception {
        // The popup is bound to the map screen, so mapScreen starts the app before it is made.
        NativePopup popup = (NativePopup) Callback.instance().createNativePopup(mapScreen());

        popup.show("Route", "Avoid tolls?", "Yes", "No", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // done stays 0 while the dialog is still open.
        assertEquals(0, popup.done());
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, buttons.getChildCount());
        ((Button) buttons.getChildAt(2)).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, popup.done());

        // With an empty title and no buttons, the message appears as a toast instead of a dialog.
        popup.show("", "Route calculated", null, null, null);
        assertEquals("Route calculated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaViewShowsAnImageOrPlaysAVideoOverTheMap() throws Exception {
        long screen = mapScreen();
        ArthurMediaView media = (ArthurMediaView) Callback.instance().createMediaView(screen);
        File image = new File(app().getCacheDir(), "sign.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // show takes left, top, right and bottom, so 10, 20, 110, 70 gives a box 100 wide with a
        // top margin of 20, as checked below.
        media.show(10, 20, 110, 70);
        media.load(image.toURI().toString());
        // status is polled until it reaches 2 after the image load.
        await(() -> media.status() == 2);
        // The overlay frame is the root view's second child; inside it, child 1 of its first child
        // holds the media being shown.
        ViewGroup frame = (ViewGroup) ScreenData.getRootView(screen).getChildAt(1);
        ViewGroup child = (ViewGroup) frame.getChildAt(0);
        View shown = child.getChildAt(1);
        assertTrue(shown instanceof ImageOverlayView);
        assertEquals(View.VISIBLE, shown.getVisibility());
        RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) child.getLayoutParams();
        assertEquals(100, box.width);
        assertEquals(20, box.topMargin);

        // Loading the video path puts a VideoPlayerView in the same slot, and status reads 1 at
        // once, without polling.
        media.load("/sdcard/intro.mp4");
        VideoPlayerView video = (VideoPlayerView) child.getChildAt(1);
        assertEquals("/sdcard/intro.mp4", shadowOf(video).getVideoPath());
        assertEquals(1, media.status());
        media.hide();
        // hide makes the whole frame invisible rather than gone.
        assertEquals(View.INVISIBLE, frame.getVisibility());
    }

    @Test
    public void webViewLoadsAPageAndAsksTheEngineAboutLinks() throws Exception {
        long screen = mapScreen();
        ArthurWebView web = (ArthurWebView) Callback.instance().createWebView(screen);

        web.show(0, 0, 300, 200);
        // The 77 is handed back to the engine in webViewCheckUrl for links followed from this
        // page.
        web.load("https://example.org/help", 77);
        ViewGroup layout = (ViewGroup) ScreenData.getRootView(screen).getChildAt(1);
        WebPageView page = (WebPageView) layout.getChildAt(0);
        ShadowWebView shadow = shadowOf(page);
        assertEquals("https://example.org/help", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        shadow.performSuccessfulPageLoadClientCallbacks();
        // Once the page load callbacks have run, status reads 0.
        assertEquals(0, web.status());

        EngineTrace.clear();
        // The WebView client returns false, so the page follows the link itself, and the engine is
        // told the URL along with the page's id.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/next"));
        assertTrue(EngineTrace.text().contains("webViewCheckUrl(https://example.org/next, 77)"));
    }

    @Test
    public void textInputHandsTypedTextToTheEngineAndEndsOnDone() throws Exception {
        long screen = mapScreen();
        TextInputCallback input = (TextInputCallback) Callback.instance().createTextInput(screen, 24f);
        input.setReturnKey(1);

        // The box from 10, 10 to 210, 60 gives the editor a width of 200.
        input.show(10, 10, 210, 60);
        // The editor is found by its tag anywhere under the screen's root view.
        CustomEditText editor = ScreenData.getRootView(screen).findViewWithTag(TextInputCallback.EDITOR_ID);
        assertTrue(input.isVisible());
        assertEquals(200, editor.getLayoutParams().width);
        editor.setText("Zagreb");
        assertEquals("Zagreb", input.getText());

        EngineTrace.clear();
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A back key press reaches the engine as key(screen, 4, 0, 1), where 4 is KEYCODE_BACK.
        assertTrue(EngineTrace.text(), EngineTrace.text().contains("key(" + screen + ", 4, 0, 1)"));
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The Done editor action marks the input as done and hides it.
        assertTrue(input.isDone());
        assertFalse(input.isVisible());
    }

    @Test
    public void speechRecognitionIsMadeOnlyWhenARecognizerIsInstalled() {
        // With no recognition service installed, createSpeechRecognition returns null instead of
        // an object.
        assertNull(Callback.instance().createSpeechRecognition());
        install(RecognitionService.SERVICE_INTERFACE, "com.example.voice");
        assertNotNull(Callback.instance().createSpeechRecognition());
    }
}
