/*
 * Connects the app's car-link interface to a WEBLINK host. The constructor first checks that a
 * host service exists. registerApplication and onActivityCreated attach the listeners. Connection
 * callbacks register a service, the driver-distraction listener and the current link, and undo
 * them on disconnect. Audio goes through two lazily opened WLAudioStream objects, one for speech
 * and one for tones, each kept paused until focus is granted. File and tone playback run in order
 * on one "TONE" handler thread. Presentation callbacks show or dismiss a single
 * ExternalPresentation. Most other interface methods delegate to CarLinkDefaults, CarVolumeHelper
 * or ActivityLifecycleBridge.
 */
package hr.zalritro.arthur.wlcommon;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.solrelio.wlappservices.ServiceManager;
import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.IWLAudioStreamNotification;
import com.solrelio.wlmediamanager.WLAudioFormat;
import com.solrelio.wlmediamanager.WLAudioManager;
import com.solrelio.wlmediamanager.WLAudioStream;
import com.solrelio.wrapped.weblink.core.audioconfig.AudioFormat;
import com.solrelio.wrapped.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.wrapped.weblink.sdk.IWLPresentationModeListener;
import com.solrelio.wrapped.weblink.sdk.WEBLINK;
import com.solrelio.wrapped.weblink.sdk.WLDisplay;
import com.solrelio.wrapped.weblink.sdk.driverdistraction.DriverDistractionManager;
import com.solrelio.wrapped.weblink.sdk.driverdistraction.EDriverRestrictionLevel;
import com.solrelio.wrapped.weblink.sdk.driverdistraction.IWLDriverDistractionNotification;

import carlink.CarLinkDefaults;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.carlink.ICarLink;
import hr.zalritro.arthur.common.plugins.IPluginAudio;
import hr.zalritro.arthur.wlcommon.test.ServiceTest;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.List;

import lifecycle.ActivityLifecycleBridge;
import defaults.CarVolumeHelper;

public abstract class WLCommonCarlink implements ICarLink, IPluginAudio, WEBLINK.IConnectionListener, IWLPresentationModeListener {
    private static final String TAG = "WLCommonCarlink";

    /**
     * Construction fails with a RuntimeException when no installed service answers the host
     * intent, so an instance only exists where that service resolves.
     */
    public WLCommonCarlink() {
        if (checkWeblinkService() == false) {
            throw new RuntimeException("WEBLINK host is not present");
        }
    }

    private static boolean checkWeblinkService() {
        // The intent carries only an action, so any installed service declaring that action
        // counts; an empty result list means absent.
        Intent checkIntent = new Intent();
        checkIntent.setAction("com.solrelio.weblink.service.interfaces.IWLService");
        PackageManager pm = AppClass.getInstance().getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentServices(checkIntent, 0);
        return resInfo.size() > 0;
    }

    /**
     * DRL_NONE reports carStateChanged(2, 0), and the three restricted levels all report (2, 1).
     * For example, MINOR and FULL are not told apart.
     */
    private final IWLDriverDistractionNotification mDriverDistractionNotification = (EDriverRestrictionLevel eDriverRestrictionLevel) -> {
        switch (eDriverRestrictionLevel) {
            case DRL_NONE:
                Natives.carStateChanged(2, 0);
                break;
            case DRL_MINOR:
            case DRL_MAJOR:
            case DRL_FULL:
                Natives.carStateChanged(2, 1);
                break;
            default:
                break;
        }
    };

    /**
     * The stream is reused while its format passes the a(...) check against wlFormat. Otherwise it
     * is rebuilt. releaseAudioResources closes both streams, so a format change also drops the
     * tone stream, which ensureToneStream reopens on the next tone.
     */
    private boolean ensureSpeechStream(AudioFormat wlFormat) {
        if (mSpeechStream == null || mSpeechStream.getAudioFormat().a(wlFormat) == false) {
            if (mSpeechStream != null) {
                releaseAudioResources();
            }

            mSpeechStream = WLAudioManager.getInstance().startAudioStream(7, wlFormat, EAudioFocusState.AF_Gain_TransientMay_Duck, mSpeechStreamNotification);
            if (mSpeechStream == null) {
                return false;
            }

            // New streams start paused, so nothing is heard until a caller wins focus and
            // unpauses. requestFocus and playFile do that.
            mSpeechStream.pauseStream(true);
        }

        return true;
    }

    /**
     * The tone stream is opened once with a fixed format and kept until releaseAudioResources
     * clears it. Returning false leaves mToneStream null, so the next tone retries.
     */
    private boolean ensureToneStream() {
        if (mToneStream != null) {
            return true;
        }

        AudioFormat wlFormat = new AudioFormat(EAudioCodec.AC_PCM, 1, 16, 44100, "Navigation");
        mToneStream = WLAudioManager.getInstance().startAudioStream(6, wlFormat, EAudioFocusState.AF_Gain_TransientMay_Duck, mToneStreamNotification);
        if (mToneStream == null) {
            return false;
        }

        mToneStream.pauseStream(true);
        return true;
    }

    private final IWLAudioStreamNotification mSpeechStreamNotification = new IWLAudioStreamNotification() {
        @Override
        public void onAudioFocusChanged(WLAudioStream wlAudioStream, EAudioFocusState eAudioFocusState) {
            Log.d(TAG, "onAudioFocusChanged");
            // Only loss states pause the speech stream. Regaining focus does not resume it; the
            // next requestFocus or playFile call unpauses it.
            switch (eAudioFocusState) {
                case AF_Loss:
                case AF_Loss_Transient:
                    try {
                        wlAudioStream.pauseStream(true);
                    } catch (Exception ex) {
                        Log.w(TAG, "onAudioFocusChanged ex: " + ex.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAudioStreamClosed(int i, WLAudioStream wlAudioStream, int i1) {
            Log.d(TAG, "onAudioStreamClosed");
        }

        @Override
        public void onAudioStreamStarted(int i, WLAudioFormat wlAudioFormat, WLAudioStream wlAudioStream) {
            Log.d(TAG, "onAudioStreamStarted");
        }
    };

    /**
     * The tone stream's callbacks only log. Its pausing is handled inside playTone itself.
     */
    private final IWLAudioStreamNotification mToneStreamNotification = new IWLAudioStreamNotification() {

        @Override
        public void onAudioFocusChanged(WLAudioStream wlAudioStream, EAudioFocusState eAudioFocusState) {
            Log.d(TAG, "on tone AudioFocusChanged");
        }

        @Override
        public void onAudioStreamClosed(int i, WLAudioStream wlAudioStream, int i1) {
            Log.d(TAG, "on tone AudioStreamClosed");
        }

        @Override
        public void onAudioStreamStarted(int i, WLAudioFormat wlAudioFormat, WLAudioStream wlAudioStream) {
            Log.d(TAG, "on tone AudioStreamStarted");
        }
    };


    /**
     * Default speech format used by requestFocus. It differs from the tone format's 44100, so the
     * speech stream is rebuilt whenever playFile passes a different format.
     */
    private final AudioFormat mDefFormat = new AudioFormat(EAudioCodec.AC_PCM, 1, 16, 16000, "Navigation");
    private Handler mToneHandler;
    private final AudioManager.OnAudioFocusChangeListener mMediaFocusChange = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }

    };

    /**
     * Both handlers are protected and never assigned in this class. createConnectionHandlers,
     * called from registerApplication, is where subclasses must set them before any lifecycle or
     * connection callback runs exec.
     */
    protected ConnectionChanged mOnConnectionStateChanged;
    protected ConnectionChangedWithMemory mOnPresentationModeChanged;

    private ExternalPresentation mPresentation = null;

    private WeblinkService mWeblinkService;

    private WLAudioStream mToneStream;
    private WLAudioStream mSpeechStream;
    private ServiceTest mServiceTest;
    private String mLocationProvider;


    protected abstract void createConnectionHandlers();

    static String getTag() {
        return TAG;
    }

    /**
     * A second registration first unregisters the old service. A failed registration leaves
     * mWeblinkService null, which makes later unregister and clear calls skip.
     */
    private void registerService() {
        if (mWeblinkService != null) {
            unregisterService();
        }

        mWeblinkService = new WeblinkService();
        boolean suc = ServiceManager.b().e("hr.zalritro.geniusmaps.wlservice", WeblinkService.PROTOCOLS, mWeblinkService);
        if (!suc) {
            Log.e(TAG, "Unable to register service");
            mWeblinkService = null;
        } else {
            Log.d(TAG, "Weblink service registered!");
        }
    }

    /**
     * Each close is guarded separately, so a failure closing speech still closes the tone stream.
     * Both fields are nulled either way, and the ensure methods then reopen them.
     */
    private void releaseAudioResources() {
        try {
            if (mSpeechStream != null) {
                mSpeechStream.closeStream();
            }
        } catch (Exception ignored) {
        }

        try {
            if (mToneStream != null) {
                mToneStream.closeStream();
            }
        } catch (Exception ignored) {
        }

        mToneStream = null;
        mSpeechStream = null;
    }

    /**
     * Also destroys mServiceTest if one exists, before the service is removed from ServiceManager.
     */
    private void unregisterService() {
        if (mServiceTest != null) {
            mServiceTest.destroy();
            mServiceTest = null;
        }
        ServiceManager.b().g("hr.zalritro.geniusmaps.wlservice", mWeblinkService);
        mWeblinkService = null;
    }

    /**
     * True applies the rate read from WEBLINK.M0().I0() to FrameScheduler. False restores a fixed
     * 60.
     */
    protected static void updateFrameRate(boolean status) {
        if (status) {
            int fps = WEBLINK.M0().I0();
            Log.i(TAG, "Setting frame rate to " + fps);
            FrameScheduler.peekInstance().setTargetFps(fps);
        } else {
            Log.i(TAG, "Setting frame rate back to 60");
            FrameScheduler.peekInstance().setTargetFps(60.0);
        }
    }

    private boolean wlAudioConnected() {
        return WLAudioManager.getInstance().isConnected();
    }

    /**
     * Only the four gain states count as success. Every loss or other state returns false, and
     * callers then skip playback.
     */
    private boolean wlRequestFocus(WLAudioStream stream) {
        EAudioFocusState res = WLAudioManager.getInstance().requestAudioFocus(stream);
        switch (res) {
            case AF_Gain_Exclusive:
            case AF_Gain_MayDuck:
            case AF_Gain_TransientExclusive:
            case AF_Gain_TransientMay_Duck:
                return true;
            default:
                return false;
        }
    }

    /**
     * Pauses before abandoning focus, so queued data does not keep playing after focus is
     * released. Does nothing when no speech stream exists yet.
     */
    @Override
    public void abandonFocus() {
        if (mSpeechStream == null) {
            return;
        }
        try {
            mSpeechStream.pauseStream(true);
            WLAudioManager.getInstance().abandonAudioFocus(mSpeechStream);
        } catch (Exception ex) {
            Log.w(TAG, "abandonFocus ex: " + ex.getMessage());
        }
    }

    @Override
    public boolean audioData(byte[] data, int size, int queueSize) {
        if (mSpeechStream == null) {
            return false;
        }
        try {
            mSpeechStream.writeData(data, size, queueSize);
            return true;
        } catch (Exception ex) {
            Log.w(TAG, "audioData ex: " + ex.getMessage());
            return false;
        }
    }

    @Override
    public void audioFlush() {
        if (mSpeechStream == null) {
            return;
        }
        try {
            // Writes the same (null, -1) that playFile and playTone issue after their last data.
            mSpeechStream.writeData(null, -1);
        } catch (Exception ex) {
            Log.w(TAG, "audioFlush ex: " + ex.getMessage());
        }
    }

    @Override
    public int audioStream() {
        return CarVolumeHelper.audioStream(this);
    }

    public int audioVolume() {
        return CarVolumeHelper.audioVolume(this);
    }

    @Override
    public boolean call(String number) {
        return CarLinkDefaults.call(this, number);
    }

    @Override
    public boolean canCall() {
        return CarLinkDefaults.canCall(this);
    }

    @Override
    public int dpi(View view) {
        return CarLinkDefaults.dpi(this, view);
    }

    @Override
    public void exitApplication(Application app) {
        ActivityLifecycleBridge.exitApplication(this, app);
    }

    @Override
    public String getProperty(String name) {
        return CarLinkDefaults.getProperty(this, name);
    }

    @Override
    public String getVehicleID() {
        return CarLinkDefaults.getVehicleID(this);
    }

    @Override
    public int getVolume() {
        return CarVolumeHelper.getVolume(this);
    }

    @Override
    public boolean inCall() {
        return CarLinkDefaults.inCall(this);
    }

    /**
     * The result mirrors WLAudioManager's connection state, not whether a stream is open.
     */
    public boolean isAudioCaptured() {
        return wlAudioConnected();
    }

    @Override
    public boolean isConnected() {
        return WEBLINK.M0().X0();
    }

    public boolean isDriving() {
        return CarLinkDefaults.isDriving(this);
    }

    @Override
    public int lockedOrientation() {
        return CarLinkDefaults.lockedOrientation(this);
    }

    @Override
    public int mainScreenFlags() {
        return CarLinkDefaults.mainScreenFlags(this);
    }

    @Override
    public int mapKey(int keyCode, KeyEvent event) {
        return CarLinkDefaults.mapKey(this, keyCode, event);
    }

    /**
     * If the link is already up when listeners are registered, onClientConnected runs here so that
     * state is handled. Each call quits the previous TONE thread once its queued work is done,
     * starts a new one and replaces mToneHandler.
     */
    @Override
    public void onActivityCreated(Activity activity) {
        Log.d(TAG, "onActivityCreated");
        WEBLINK.M0().n1(activity);
        WEBLINK.M0().l1(this);
        WEBLINK.M0().o1(this);

        if (WEBLINK.M0().X0()) {
            onClientConnected();
        }

        if (mToneHandler != null) {
            mToneHandler.getLooper().quitSafely();
        }

        HandlerThread thread = new HandlerThread("TONE");
        thread.start();
        mToneHandler = new Handler(thread.getLooper());
    }

    /**
     * Clears the service's state but keeps it registered; unregistering happens only in
     * onClientDisconnected. The listeners added in onActivityCreated are then removed.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed");
        if (mWeblinkService != null) {
            mWeblinkService.clear();
        }

        WEBLINK.M0().E1(activity);
        WEBLINK.M0().F1(this);
        WEBLINK.M0().D1(this);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityLifecycleBridge.onActivityPaused(this, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // mOnConnectionStateChanged has no memory, so it fires on every resume. The presentation
        // handler fires only if Z0 differs from the last value it passed on.
        mOnConnectionStateChanged.exec(WEBLINK.M0().X0());
        mOnPresentationModeChanged.exec(WEBLINK.M0().Z0());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityLifecycleBridge.onActivityStarted(this, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ActivityLifecycleBridge.onActivityStopped(this, activity);
    }

    @Override
    public void onClientConnected() {
        Log.d(TAG, " Weblink Client Connected");
        // Registration comes before setCurrentLink and the true notification, so handlers already
        // see the service.
        registerService();
        DriverDistractionManager.getInstance().registerNotification(mDriverDistractionNotification);
        CarLinks.getInstance().setCurrentLink(this);
        mOnConnectionStateChanged.exec(true);
    }

    /**
     * Teardown order: stop the presentation (null display, logged as "(def)"), notify false, clear
     * the current link, release audio (on the tone thread, after any playback queued there), and
     * drop the distraction listener.
     */
    @Override
    public void onClientDisconnected() {
        // The guard skips ServiceManager when registration failed or the service was already
        // removed.
        if (mWeblinkService != null) {
            unregisterService();
        }

        Log.d(TAG, " Weblink Client Disconnected");
        if (mPresentation != null) {
            onPresentationModeStopped(null);
        }
        mOnConnectionStateChanged.exec(false);

        CarLinks.getInstance().setCurrentLink(null);

        if (mToneHandler != null) {
            mToneHandler.post(this::releaseAudioResources);
        } else {
            releaseAudioResources();
        }

        DriverDistractionManager.getInstance().unregisterNotification(mDriverDistractionNotification);
    }

    @Override
    public void onPresentationModeStarted(WLDisplay wlDisplay) {
        // wlDisplay must be non-null here. Only the stop path handles null.
        Log.d(TAG, " Presentation mode started " + wlDisplay.c());

        // Any earlier presentation is dismissed first, so at most one is ever shown.
        if (mPresentation != null) {
            mPresentation.dismiss();
        }

        mPresentation = new ExternalPresentation(AppClass.getInstance(), wlDisplay);
        mPresentation.show();
        mOnPresentationModeChanged.exec(true);
    }

    @Override
    public void onPresentationModeStopped(WLDisplay wlDisplay) {
        Log.d(TAG, " Presentation mode stopped " + (wlDisplay == null ? "(def)" : wlDisplay.c()));
        // The false notification is sent before the null check, but ConnectionChangedWithMemory
        // drops it unless the last value passed on was true.
        mOnPresentationModeChanged.exec(false);
        if (mPresentation == null) {
            return;
        }

        mPresentation.dismiss();
        mPresentation = null;
    }

    @Override
    public void onSplashFinished(Activity activity) {
        CarLinkDefaults.onSplashFinished(this, activity);
    }


    @Override
    public boolean playFile(final String base) {
        // Returns false only when audio is disconnected. Otherwise it returns true as soon as work
        // is queued, and decoding errors are only logged on the TONE thread.
        if (wlAudioConnected() == false ) {
            return false;
        }

        // Posting to the tone thread serialises files and tones. A file queued after a tone waits
        // for the tone to finish.
        mToneHandler.post(() -> {
            try {
                try (FileInputStream fd = new FileInputStream(base)) {
                    MediaExtractor ex = new MediaExtractor();
                    try {
                        ex.setDataSource(fd.getFD());

                        int count = ex.getTrackCount();
                        MediaFormat format = null;
                        // Selects every track whose MIME type begins with "audio/" (indexOf equals
                        // 0). Other tracks stay unselected and are skipped by readSampleData.
                        for (int i = 0; i < count; ++i) {
                            format = ex.getTrackFormat(i);
                            String mime = format.getString(MediaFormat.KEY_MIME);
                            if (mime.indexOf("audio/") == 0) {
                                ex.selectTrack(i);
                            }
                        }

                        if (!ensureSpeechStream(WLAudioFormat.fromMediaFormat(format))) {
                            return;
                        }

                        if (!wlRequestFocus(mSpeechStream)) {
                            return;
                        }

                        mSpeechStream.pauseStream(false);

                        // A 0x00010000 (65536) byte buffer receives each compressed sample;
                        // readSampleData writes from offset 0.
                        ByteBuffer input = ByteBuffer.allocate(0x00010000); //64K
                        byte[] data = null;

                        while (true) {
                            int size = ex.readSampleData(input, 0);
                            // A size of zero or less ends the stream. readSampleData returns -1
                            // once no samples remain.
                            if (size <= 0) {
                                break;
                            }

                            // Setting limit and position frames exactly the sample bytes for get.
                            // For example, size 4096 copies bytes 0 to 4095.
                            input.limit(size);
                            input.position(0);

                            // data only grows. After a 4096-byte sample, a later 2048-byte one
                            // reuses the same array, and writeTimedData is given the true size.
                            if (data == null || data.length < size) {
                                data = new byte[size];
                            }

                            input.get(data, 0, size);
                            input.clear();
                            long ts = ex.getSampleTime();

                            // Each sample is written with its extractor timestamp before advance
                            // moves to the next one.
                            mSpeechStream.writeTimedData(data, 0, size, ts);
                            ex.advance();
                        }
                        // After the last sample, the stream is ended, paused and its focus
                        // abandoned. The early returns above skip this, leaving the stream paused
                        // from creation.
                        mSpeechStream.writeData(null, -1);
                        mSpeechStream.pauseStream(true);
                        WLAudioManager.getInstance().abandonAudioFocus(mSpeechStream);
                    } finally {
                        // The extractor is released even when writing throws. The outer catch then
                        // logs the error.
                        ex.release();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Weblink media player error", e);
            }
        });
        return true;
    }

    @Override
    public boolean playToFile() {
        return WLAudioManager.getInstance().isConnected();
    }

    @Override
    public boolean playTone(String fileName, byte[] data) {
        // Every path returns true, including when nothing is played. The "click.wav" name and a
        // stream that cannot be opened are silently skipped.
        if (wlAudioConnected() == false) {
            return true;
        }

        if (fileName.equals("click.wav")) {
            return true;
        }

        if (!ensureToneStream()) {
            return true;
        }

        // data is used whole in a single write. The catch pauses the stream and abandons focus
        // again, so a failed tone does not hold focus.
        mToneHandler.post(() -> {
            try {
                if (!wlRequestFocus(mToneStream)) {
                    return;
                }

                mToneStream.pauseStream(false);
                mToneStream.writeData(data, data.length);
                mToneStream.writeData(null, -1);
                mToneStream.pauseStream(true);
                WLAudioManager.getInstance().abandonAudioFocus(mToneStream);
            } catch (Exception e) {
                Log.w(TAG, "playTone ex: " + e.getMessage());
                try {
                    mToneStream.pauseStream(true);
                    WLAudioManager.getInstance().abandonAudioFocus(mToneStream);
                } catch (Exception ignored) {
                }
                return;
            }
        });
        return true;
    }

    @Override
    public void registerApplication(Application app) {
        // The two WEBLINK calls run before createConnectionHandlers, so the handler fields are set
        // only after host setup.
        WEBLINK.M0().W0(app, 2);
        WEBLINK.M0().B1();
        createConnectionHandlers();
    }

    @Override
    public void registerDialog(Dialog dialog) {
        CarLinkDefaults.registerDialog(this, dialog);
    }

    /**
     * Returns 1 when audio is disconnected or no speech stream can be opened, -1 when focus is
     * refused or throws, and 2 after the stream is unpaused.
     */
    @Override
    public int requestFocus() {
        if (wlAudioConnected() == false) {
            return 1;
        }

        if (ensureSpeechStream(mDefFormat) == false) {
            return 1;
        }

        try {
            if (!wlRequestFocus(mSpeechStream)) {
                return -1;
            }

            mSpeechStream.pauseStream(false);
            return 2;
        } catch (Exception ex) {
            return -1;
        }
    }

    @Override
    public void setVolume(int l) {
        CarVolumeHelper.setVolume(this, l);
    }

    @Override
    public void showHomeScreen() {
        WEBLINK.M0().D0();
    }

    @Override
    public boolean showNotification(boolean allow) {
        return CarLinkDefaults.showNotification(this, allow);
    }

    @Override
    public int voiceDelay() {
        return CarVolumeHelper.voiceDelay(this);
    }


    public interface ConnectionChanged {
        void exec(boolean b);
    }

    /**
     * Forwards a value only when it differs from the last one forwarded. oldValue starts false, so
     * exec(false) first does nothing, exec(true) fires, and a repeated exec(true) is dropped.
     */
    public static class ConnectionChangedWithMemory {
        final ConnectionChanged impl;
        private boolean oldValue;

        public ConnectionChangedWithMemory(ConnectionChanged implementation) {
            impl = implementation;
        }

        public void exec(boolean nowValue) {
            if (oldValue != nowValue) {
                oldValue = nowValue;
                impl.exec(oldValue);
            }
        }

    }
}
