/*
 * Plays the WebLink host service for Robolectric tests. App registers the host service and its
 * "Service" intent filter and clears singletons before the app's own onCreate. connect maps each
 * interface action to a binder and broadcasts the connection. disconnect calls
 * onServiceDisconnected on every bound connection. Only the "AudioManager" and
 * "DriverDistractionService" interfaces get binders with behaviour, Audio and Restrictions; the
 * rest get a plain Binder. pending and answer find an open API request by action in the engine's
 * processRequest trace lines and feed a JSON response back through ApiRequestHandler. The static
 * audio and restrictions fields are replaced on each App.onCreate, so connect must come after app
 * start.
 */
package hr.zalritro.arthur.wlcommon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.solrelio.weblink.service.interfaces.driverdistraction.IDriverDistractionManager_Private;
import com.solrelio.weblink.service.interfaces.driverdistraction.IDriverDistractionNotification;
import com.solrelio.weblink.service.interfaces.driverdistraction.UIRestrictionsParcelable;
import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.EAudioOutputTypeWrapper;
import com.solrelio.wlmediamanager.WLAudioChannelConfig;
import com.solrelio.wlmediamanager.WLAudioFormat;
import com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver;
import com.solrelio.wlmediamanager.interfaces.IWLAudioManager;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService;
import com.solrelio.wrapped.weblink.sdk.WEBLINK;
import com.solrelio.wrapped.weblink.sdk.driverdistraction.DriverDistractionManager;

import hr.zalritro.arthur.common.ApiRequestHandler;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.plugins.Plugins;

import app.navigation.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the WebLink host (its service, found by the app at start and bound when the host connects,
 * with its audio and driver-distraction interfaces) and the engine's answers to API requests.
 */
final class WeblinkHost {
    /**
     * Its package and class names are also sent in the connect broadcast.
     */
    static final ComponentName SERVICE = new ComponentName("com.solrelio.weblink.host", "com.solrelio.weblink.host.WLService");
    static final String PREFIX = "com.solrelio.weblink.service.interfaces.IWL";
    /**
     * Each name joined to PREFIX is a bind action that connect registers.
     */
    static final String[] INTERFACES = {"Service", "DisplayNotificationManager", "VehicleDataReceiver", "VehicleInfo",
            "SpeechRecognition", "VirtualConnectionHandler", "AudioManager", "AppsServiceManager", "AppDispatcherService",
            "DriverDistractionService"};

    /**
     * The app starts with the host installed, as in a new process: its plug-ins and car links are
     * loaded again, the SDK is new, and the driver-distraction manager has no host service yet.
     */
    public static class App extends AppClass {
        @Override
        public void onCreate() {
            // Only the "Service" action gets a filter, so that is the action the app can resolve
            // at start.
            shadowOf(getPackageManager()).addServiceIfNotPresent(SERVICE);
            shadowOf(getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter(PREFIX + "Service"));
            // New binders on each app start keep streams and listeners from carrying over between
            // tests.
            audio = new Audio();
            restrictions = new Restrictions();
            // Nulling these fields before super.onCreate lets the app build the plug-ins, car
            // links and SDK again during its own start.
            clear(Plugins.class, null, "instance");
            clear(CarLinks.class, null, "instance");
            clear(WEBLINK.class, null, "instance");
            // Unlike the static fields above, this field is cleared on the current
            // DriverDistractionManager object.
            clear(DriverDistractionManager.class, DriverDistractionManager.getInstance(), "notificationService");
            super.onCreate();
        }

        /**
         * owner is null for a static field and the target object for an instance field.
         */
        private static void clear(Class<?> c, Object owner, String field) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(owner, null);
            } catch (ReflectiveOperationException e) {
                // A missing or inaccessible field fails the test at app start instead of leaving
                // stale state.
                throw new AssertionError(e);
            }
        }
    }

    static Audio audio;
    static Restrictions restrictions;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void connect() {
        for (String name : INTERFACES) {
            IBinder binder = name.equals("AudioManager") ? audio : name.equals("DriverDistractionService") ? restrictions : new Binder();
            // Robolectric hands this binder to a bindService call whose intent carries this action
            // and component.
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(PREFIX + name).setComponent(SERVICE), SERVICE, binder);
        }
        app().sendBroadcast(new Intent("com.solrelio.weblinkconstant.NAME_CONNECTED")
                .putExtra("com.solrelio.weblinkconstant.EXTRA_PACKAGE_NAME", SERVICE.getPackageName())
                .putExtra("com.solrelio.weblinkconstant.EXTRA_CLASS_NAME", SERVICE.getClassName()));
        // Idling lets the broadcast receiver and the service bindings it starts run before connect
        // returns.
        idle();
    }

    /** The host goes away: every interface it served is disconnected. */
    static void disconnect() {
        // The list is copied so connections that unbind inside the callback do not disturb the
        // loop.
        for (ServiceConnection c : new ArrayList<>(shadowOf(app()).getBoundServiceConnections())) {
            c.onServiceDisconnected(SERVICE);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The newest unanswered API request for action. */
    static long pending(String action) throws Exception {
        // Idling first lets requests posted on the main looper reach the trace.
        idle();
        String[] lines = EngineTrace.text().split("\n");
        // Scanning from the last line returns the newest matching request.
        for (int i = lines.length - 1; i >= 0; i--) {
            if (!lines[i].startsWith("processRequest(")) continue;
            // The JSON sits between the first and the last ", ": from processRequest(3,
            // {"action":"a","request_id":9}, 0) it takes {"action":"a","request_id":9}.
            JSONObject request = new JSONObject(lines[i].substring(lines[i].indexOf(", ") + 2, lines[i].lastIndexOf(", ")));
            // A request ApiResponse can still find counts as unanswered; answered ones are passed
            // over.
            if (request.getString("action").equals(action) && ApiResponse.findById(request.getLong("request_id")) != null) {
                return request.getLong("request_id");
            }
        }
        throw new AssertionError("no pending request " + action);
    }

    /** The engine answers the pending request with status 0 and the given result fields. */
    static void answer(String action, String fields) throws Exception {
        // With pending id 9 and fields "\"x\":1" the engine receives
        // {"request_id":9,"result":{"status":0,"x":1}}; empty fields give {"status":0}.
        ApiRequestHandler.responseListener.setUrl("{\"request_id\":" + pending(action)
                + ",\"result\":{\"status\":0" + (fields.isEmpty() ? "" : "," + fields) + "}}");
        idle();
    }

    /** The host's driver-distraction service: tells each listener the level, at once and on change. */
    static final class Restrictions extends IDriverDistractionManager_Private.Stub {
        /**
         * Listeners are never removed.
         */
        final List<IDriverDistractionNotification> listeners = new ArrayList<>();
        int level;

        @Override
        public void registerNotification(IDriverDistractionNotification notification) {
            listeners.add(notification);
            // The current level goes out at registration, so a listener registered after the host
            // connected still hears it, as carStateChanged(2, 0) shows.
            notification.onDriverRestrictionLevelChanged(level);
        }

        @Override
        public UIRestrictionsParcelable getUIRestrictions(String packageName, int widgetType, String appId) {
            // Returns the same restrictions whatever the package, widget type or app id.
            return new UIRestrictionsParcelable(0);
        }

        void set(int level) {
            this.level = level;
            // Listeners are told on the caller's thread before set returns, which is why tests can
            // read the trace right after.
            for (IDriverDistractionNotification l : listeners) l.onDriverRestrictionLevelChanged(level);
        }
    }

    /** The host's audio manager: grants focus and keeps what each stream (by type) was given. */
    static final class Audio extends IWLAudioManager.Stub {
        /**
         * A concurrent map, because tone streams are opened from another thread while the test
         * polls.
         */
        final Map<Integer, Stream> streams = new ConcurrentHashMap<>();

        @Override
        public IWLAudioStream openStream(String name, int streamType, WLAudioFormat format, EAudioFocusState focusState,
                                         IWLAudioStreamNotificationService notification) {
            Stream stream = new Stream(format);
            // A later stream of the same type replaces the earlier one in the map; a test holding
            // the old Stream still sees only what that stream got.
            streams.put(streamType, stream);
            return stream;
        }

        @Override public void closeStream(String name, IWLAudioStream stream) {}
        @Override public int getSessionId() { return 1; }
        /**
         * Every request gets the same focus state.
         */
        @Override public EAudioFocusState requestFocus(String name, IWLAudioStream stream) { return EAudioFocusState.AF_Gain_TransientMay_Duck; }
        /**
         * Counts distinct stream types, not opened streams.
         */
        @Override public int getStreamCount() { return streams.size(); }
        @Override public EAudioOutputTypeWrapper getOutputType() { return null; }
        @Override public int getLatency() { return 0; }
        @Override public void registerChannelConfigObserver(IChannelConfigObserver observer) {}
        @Override public void unregisterChannelConfigObserver(IChannelConfigObserver observer) {}
        @Override public WLAudioChannelConfig getChannelConfig() { return null; }
        @Override public boolean isOutputEnabled(int output) { return true; }
        @Override public boolean isInputEnabled(int input) { return false; }
        @Override public boolean isChannelSupported(int channel) { return true; }
    }

    static final class Stream extends IWLAudioStream.Stub {
        final WLAudioFormat format;
        /**
         * Keeps every byte written, so tests can compare sizes.
         */
        final ByteArrayOutputStream played = new ByteArrayOutputStream();

        Stream(WLAudioFormat format) {
            this.format = format;
        }

        @Override
        public synchronized void writeSamples(byte[] bytes, int offset, int length) {
            // Null buffers are ignored.
            if (bytes != null) played.write(bytes, offset, length);
        }

        @Override
        public void writeFrames(byte[] bytes, int offset, int length, long timestamp) {
            // The timestamp is ignored; frames are kept like samples.
            writeSamples(bytes, offset, length);
        }

        @Override public void setMuted(boolean muted) {}
        @Override public WLAudioFormat getFormat() { return format; }
        @Override public void start() {}
        @Override public void flush() {}
        @Override public int getBufferSize() { return 0; }
        @Override public long getPlaybackPosition() { return 0; }
    }
}
