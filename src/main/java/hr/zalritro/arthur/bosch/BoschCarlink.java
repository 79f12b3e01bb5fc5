/*
 * Connects the mySPIN server SDK to the app's car-link interfaces. registerApplication installs a
 * connection listener. On connect, registerForEvents subscribes to vehicle data, focus control,
 * audio focus and call state, then makes this the current link; on disconnect,
 * unregisterFromEvents clears that state. Vehicle data updates feed a cached Location, the
 * day/night display mode and the driving state into the native layer, and focus-control key events
 * become native key presses. Activity resume and pause add and remove a display listener that
 * shows a BoschPresentation on the display whose name the SDK returned, and audio focus requests
 * block until the SDK callback arrives or a timeout passes.
 */
package hr.zalritro.arthur.bosch;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;

import com.bosch.myspin.serversdk.AudioFocusListener;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.PhoneCallStateListener;
import com.bosch.myspin.serversdk.VehicleDataListener;
import com.bosch.myspin.serversdk.audiomanagement.AudioRequestResult;
import com.bosch.myspin.serversdk.audiomanagement.AudioStatus;
import com.bosch.myspin.serversdk.audiomanagement.AudioType;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlListener;
import com.bosch.myspin.serversdk.vehicledata.MySpinVehicleData;
import com.bosch.myspin.serversdk.vehicledata.nmea.MySpinLocationFactory;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.ApiRequestHandler;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.ScreenData;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.carlink.ICarLink;
import hr.zalritro.arthur.common.plugins.IPluginAudio;
import hr.zalritro.arthur.common.plugins.IPluginLocation;

import app.navigation.EasyApiClient;

import carlink.CarLinkDefaults;

import lifecycle.ActivityLifecycleBridge;
import defaults.CarVolumeHelper;
import helpers.LocationHelper;

import java.text.ParseException;

public class BoschCarlink implements ICarLink, IPluginAudio, IPluginLocation
{
    // GEOLOCATION_NMEA, IS_MOVING, IS_NIGHT, SPEED
    private static final long DATA_KEYS[] = { MySpinVehicleDataKeys.VEHICLE_DATA_KEY_GEOLOCATION_NMEA,
            MySpinVehicleDataKeys.VEHICLE_DATA_KEY_IS_MOVING,
            MySpinVehicleDataKeys.VEHICLE_DATA_KEY_IS_NIGHT,
            MySpinVehicleDataKeys.VEHICLE_DATA_KEY_DISPLAY_VEHICLE_SPEED };
    private static final String TAG = "BoschCarlink";
    /**
     * Single shared API client, created on first use by zalritroApi() and kept for the life of the
     * process.
     */
    private static EasyApiClient mAPI;
    /**
     * Milliseconds that requestFocus waits for the audio focus callback.
     */
    private static final int AUDIO_TIMEOUT = 2000;
    /**
     * Screen flags for the non-two-wheeler case; registerForEvents and BoschGLDialogView choose
     * between this and BOSCH_2W_FLAGS with the same two-wheeler and focus-control test.
     */
    static final int BOSCH_FLAGS = 65567;
    // 2 wheeler
    static final int BOSCH_2W_FLAGS = 589855;

    /**
     * State flags read by the ICarLink getters; registerForEvents and the SDK listeners set them,
     * and unregisterFromEvents resets them all to false.
     */
    private boolean mCanCall;
    private boolean mDriving;
    private boolean mHasLocation;
    private boolean mIsInCall = false;
    /**
     * Both stay -1 until the first connection. registerForEvents sets them to BOSCH_FLAGS and 1,
     * or BOSCH_2W_FLAGS and 5, and unregisterFromEvents leaves them unchanged.
     */
    private int mScreenFlags = -1;
    private int mConnectedFlags = -1;
    /**
     * Id of the display hosting the presentation; onDisplayRemoved compares against it to decide
     * whether to hide.
     */
    private int mySpinDisplayId;
    private BoschPresentation mPresentation;
    /**
     * Name returned by requestMySpinDisplay; displays are matched to it by name, and a null name
     * matches nothing because equals(null) is false.
     */
    private String mDisplayName;
    private MyDisplayManagerListener mDisplayListener;
    /**
     * Replaced by each accepted NMEA fix; it starts as an empty location so getLocation has an
     * object to return before the first fix.
     */
    private Location mLastLocation = new Location("EXTERNAL");

    public BoschCarlink()
    {
        // Getting the shared instance loads the SDK's native code; a missing library is rethrown
        // as RuntimeException, so constructing this link fails outright.
        try
        {
            Log.d(TAG, "Version: " + MySpinServerSDK.buildSdkVersionNumber() );
            MySpinServerSDK.sharedInstance();
        }
        catch ( UnsatisfiedLinkError e )
        {
            Log.e(TAG, "Cannot load native library");
            throw new RuntimeException("BOSCH mySPIN: Cannot load native library");
        }
    }

    private void hidePresentation()
    {
        Log.d(TAG, "hidePresentation() called");
        // Does nothing when no presentation is shown, so repeated calls from removal and pause do
        // no harm.
        if (mPresentation == null)
            return;
        mPresentation.dismiss();
        mPresentation = null;
    }

    private void showPresentation(Display display)
    {
        Log.d(TAG, "showPresentation() called with: " + "display = [" + display + "]");
        // Only one presentation exists at a time; while one is shown, further calls do nothing.
        if (mPresentation == null)
        {
            // The presentation is built on whichever activity App reports as current.
            mPresentation = new BoschPresentation(App.getCurrentActivity(), display);
            mPresentation.show();
            //noinspection ResourceType
            mySpinDisplayId = display.getDisplayId();
        }
    }

    /**
     * Registered by onActivityResumed and removed by onActivityPaused. It shows the presentation
     * when the mySPIN display appears while an activity is resumed, and hides it when that display
     * goes away.
     */
    private class MyDisplayManagerListener implements DisplayManager.DisplayListener
    {
        @Override
        public void onDisplayAdded(int displayId)
        {
            Log.d(TAG, "onDisplayAdded() called with: " + "displayId = [" + displayId + "]");
            DisplayManager dm = (DisplayManager)AppClass.getInstance().
                getSystemService(Context.DISPLAY_SERVICE);
            if ( dm == null )
            {
                Log.e(TAG, "onDisplayAdded() DisplayManager is null");
                return;
            }
            Display display = dm.getDisplay(displayId);
            if ( display == null || display.getName() == null)
            {
                Log.e(TAG, "onDisplayAdded() display is null");
                return;
            }

            // Records the id before showing, so a later removal of this display is recognised even
            // when a presentation already existed.
            if ( display.getName().equals(mDisplayName) )
            {
                //noinspection ResourceType
                mySpinDisplayId = displayId;
                showPresentation(display);
            }
        }

        @Override
        public void onDisplayChanged(int displayId)
        {
            Log.d(TAG, "onDisplayChanged() called with: " + "displayId = [" + displayId + "]");
        }

        @Override
        public void onDisplayRemoved(int displayId)
        {
            Log.d(TAG, "onDisplayRemoved() called with: " + "displayId = [" + displayId + "]");
            // Removal of any other display is ignored.
            if ( mySpinDisplayId == displayId )
            {
                hidePresentation();
            }
        }
    }

    private final MySpinServerSDK.ConnectionStateListener mConnectionListener = new MySpinServerSDK.ConnectionStateListener()
    {
        @Override
        public void onConnectionStateChanged(boolean b)
        {
            Log.d(TAG, "onConnectionStateChanged: " + b);
            if (b)
                registerForEvents();
            else
                unregisterFromEvents();

            // Runs after register or unregister. On connect, mConnectedFlags already holds 1 or 5;
            // on disconnect it still holds the last connection's value, or -1 if no connection was
            // ever made.
            Natives.carStateChanged(mConnectedFlags, b ? 1 : 0);

        }
    };

    /**
     * Feeds mIsInCall for inCall(); unregisterFromEvents also clears it on disconnect.
     */
    private final PhoneCallStateListener mPhoneCallStateListener = new PhoneCallStateListener()
    {
        @Override
        public void onPhoneCallStateChanged(int callState)
        {
            // call states that count as an active call
            if (callState == 1 ||
                callState == 2 ||
                callState == 3 ||
                callState == 5)
                mIsInCall = true;
            else
                mIsInCall = false;
        }
    };

    /**
     * Lazily creates the single API client; synchronized so that concurrent first calls still
     * create only one instance, and the audio mode is set only at creation.
     */
    static synchronized EasyApiClient zalritroApi()
    {
        if (mAPI == null)
        {
            mAPI = new EasyApiClient(App.getBrand(), ApiRequestHandler.responseListener);
            mAPI.setAudioMode(589824);
        }
        return mAPI;
    }

    static MySpinServerSDK myspin()
    {
        return MySpinServerSDK.sharedInstance();
    }

    private final VehicleDataListener mVehicleDataListener = new VehicleDataListener()
    {
        @Override
        public void onVehicleDataUpdate(long eventId, MySpinVehicleData vehicleData)
        {
            // Each branch handles one of the DATA_KEYS; any other event id is ignored.
            if (eventId == MySpinVehicleDataKeys.VEHICLE_DATA_KEY_GEOLOCATION_NMEA)
            {
                String nmea = (String) vehicleData.get("value");
                if ( nmea == null )
                {
                    Log.w(TAG, "NO NMEA sentence " + vehicleData);
                    return;
                }
                // mHasLocation becomes true as soon as a sentence arrives, even if parsing below
                // fails or the fix is rejected.
                mHasLocation = true;
                try
                {
                    Location loc = MySpinLocationFactory.parseNmea(nmea);
                    // A fix with no UTC time is dropped, and mLastLocation keeps the previous fix.
                    if ( loc.getTime() == 0 )
                    {
                        Log.w(TAG, "NMEA sentence without UTC");
                        return;
                    }
                    loc.setAccuracy(5.0f); // fixed accuracy
                    // The new object replaces the old one, including any speed the speed branch
                    // wrote into it.
                    mLastLocation = loc;
                }
                catch ( ParseException e )
                {
                    Log.e(TAG, "Wrong NMEA sentence", e);
                }
            }
            else if (eventId == MySpinVehicleDataKeys.VEHICLE_DATA_KEY_IS_NIGHT)
            {
                Object v = vehicleData.get("value");
                if (v instanceof Boolean )
                {
                    boolean on = (Boolean)v;
                    // Night maps to display mode 2 and day maps to 1.
                    BoschCarlink.zalritroApi().setDisplayMode(on ? 2 : 1, null);
                }
            }
            else if (eventId == MySpinVehicleDataKeys.VEHICLE_DATA_KEY_DISPLAY_VEHICLE_SPEED)
            {
                Object v = vehicleData.get("value");
                if ( v != null )
                {
                    // The value must be a Number; intValue truncates, so 42.7 becomes 42 before it
                    // is stored as the cached location's speed.
                    Number number = (Number) v;
                    int speed = number.intValue();
                    mLastLocation.setSpeed(speed);
                }
            }
            else if (eventId == MySpinVehicleDataKeys.VEHICLE_DATA_KEY_IS_MOVING)
            {
                Object v = vehicleData.get("value");
                if (v instanceof Boolean)
                {
                    boolean driving = (Boolean)v;
                    mDriving = driving;
                    // Reports driving state to the native layer with 2 as the first argument, the
                    // same call the connection listener makes with mConnectedFlags.
                    Natives.carStateChanged(2, driving ? 1 : 0);
                }
            }
        }
    };

    /**
     * Names used only in log output, for DATA_KEYS that cannot be read.
     */
    private static String dataKeyName(long key)
    {
        if ( key == MySpinVehicleDataKeys.VEHICLE_DATA_KEY_GEOLOCATION_NMEA )
            return "GEOLOCATION_NMEA";
        if ( key == MySpinVehicleDataKeys.VEHICLE_DATA_KEY_IS_MOVING )
            return "IS_MOVING";
        if ( key == MySpinVehicleDataKeys.VEHICLE_DATA_KEY_IS_NIGHT )
            return "IS_NIGHT";
        if ( key == MySpinVehicleDataKeys.VEHICLE_DATA_KEY_DISPLAY_VEHICLE_SPEED )
            return "SPEED";
        return "<UNKNOWN>";
    }

    /**
     * Stores the latest audio focus callback and wakes any thread blocked in waitForResult.
     * requestFocus resets it, asks for focus, waits, then checks succeeded().
     */
    private static class MyAudioFocusListener implements AudioFocusListener
    {
        /**
         * Starts as Undefined and NoError, which succeeded() treats as failure because the status
         * is not Open.
         */
        private AudioStatus mAudioStatus = AudioStatus.Undefined;
        private AudioRequestResult mAudioRequestResult = AudioRequestResult.NoError;

        @Override
        public void onAudioFocusChanged(AudioType audioType, AudioStatus audioStatus, AudioRequestResult audioRequestResult)
        {
            // The fields are written before the synchronized notifyAll, and succeeded() reads them
            // after the wait ends. A callback that fires before the wait starts still has its
            // result read once the timeout passes.
            mAudioStatus = audioStatus;
            mAudioRequestResult = audioRequestResult;
            Log.i(TAG, "onAudioFocusChanged [" + audioType.name() + "] " + statusMessage());
            synchronized (this)
            {
                notifyAll();
            }
        }

        void reset()
        {
            mAudioRequestResult = AudioRequestResult.Undefined;
            mAudioStatus = AudioStatus.Undefined;
        }

        String statusMessage()
        {
            return "status: " + mAudioStatus.name() + " result: " + mAudioRequestResult.name();
        }

        /**
         * Success needs both NoError and Open; for example, Open with any other result counts as
         * failure.
         */
        boolean succeeded()
        {
            return mAudioRequestResult == AudioRequestResult.NoError &&
                mAudioStatus == AudioStatus.Open;
        }

        /**
         * A non-positive timeout waits until notified. An interrupt is logged and returns like a
         * timeout, leaving the caller to read whatever result is stored.
         */
        synchronized void waitForResult(int millis)
        {
            try
            {
                if ( millis <= 0 )
                    wait();
                else
                    wait(millis);
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "MyAudioFocusListener::waitForResult", e);
            }
        }
    }

    /**
     * Non-null only while connected to a head unit with audio handling capability; requestFocus
     * and abandonFocus make no SDK calls when it is null.
     */
    private MyAudioFocusListener myAudioFocusListener;

    private final MySpinFocusControlListener mFocusControlListener = new MySpinFocusControlListener()
    {
        @Override
        public void onFocusControlEvent(MySpinFocusControlEvent focusControlEvent)
        {
            // Events are dropped unless mScreenFlags matches a known screen and a presentation
            // window exists.
            ScreenData sc = ScreenData.byMatchingFlags(mScreenFlags);
            if (sc == null ) return;
            if (mPresentation == null || mPresentation.getWindow() == null )
                return;

            // FocusInputHandler gets the first chance at the event; when it returns true, the
            // native layer never sees the event.
            if ( FocusInputHandler.handleFocusControlEvent(focusControlEvent, mPresentation.getWindow() ) )
                return;

            int keyCode = focusControlEvent.getKeyCode();
            int action = focusControlEvent.getAction();
            if ( action == 2000 )
                return;
            // Only ACTION_DOWN counts as a press; every other action is sent as a release.
            boolean pressed = action == KeyEvent.ACTION_DOWN;
            long screenId = sc.screenId;

            // 1000..1003 are mySPIN focus control key codes
            switch ( keyCode )
            {
                case 1000:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    Natives.key(screenId,KeyEvent.KEYCODE_DPAD_LEFT,0,pressed);
                    break;
                case 1001:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    Natives.key(screenId,KeyEvent.KEYCODE_DPAD_RIGHT,0,pressed);
                    break;
                case 1002:
                case KeyEvent.KEYCODE_DPAD_UP:
                    Natives.key(screenId,KeyEvent.KEYCODE_DPAD_UP,0,pressed);
                    break;
                case 1003:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    Natives.key(screenId,KeyEvent.KEYCODE_DPAD_DOWN,0,pressed);
                    break;
                // Enter becomes the D-pad centre key; any key not listed is dropped.
                case KeyEvent.KEYCODE_ENTER:
                    Natives.key(screenId,KeyEvent.KEYCODE_DPAD_CENTER,0,pressed);
                    break;
                case KeyEvent.KEYCODE_BACK:
                    Natives.key(screenId,KeyEvent.KEYCODE_BACK,0,pressed);
            }
        }
    };

    @Override
    public int lockedOrientation()
    {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public boolean playFile(String wavPath)
    {
        return CarLinkDefaults.playFile(this, wavPath);
    }

    @Override
    public boolean playToFile()
    {
        return CarLinkDefaults.playToFile(this);
    }

    @Override
    public boolean playTone(String wavPath, byte[] bytes)
    {
        // Always returns false without using either argument.
        return false;
    }

    @Override
    public int mapKey(int androidKeyCode, KeyEvent event)
    {
        Log.d(TAG, "mapkey " + androidKeyCode);
        // Enter maps to D-pad centre and Delete maps to Back, while the Back key itself returns
        // -1; every other code passes through unchanged.
        switch ( androidKeyCode )
        {
            case KeyEvent.KEYCODE_ENTER:
                return KeyEvent.KEYCODE_DPAD_CENTER;
            case KeyEvent.KEYCODE_DEL:
                return KeyEvent.KEYCODE_BACK;
            case KeyEvent.KEYCODE_BACK:
                return -1; // suppress
        }
        return androidKeyCode;
    }

    @Override
    public int dpi(View view)
    {
        return CarLinkDefaults.dpi(this, view);
    }

    @Override
    public String getProperty(String name)
    {
        return CarLinkDefaults.getProperty(this, name);
    }

    @Override
    public int voiceDelay()
    {
        return CarVolumeHelper.voiceDelay(this);
    }

    @Override
    public boolean audioData(byte[] audioData, int samplingRate, int channels)
    {
        return CarVolumeHelper.audioData(this, audioData, samplingRate, channels);
    }

    @Override
    public void audioFlush()
    {
        CarVolumeHelper.audioFlush(this);
    }

    @Override
    public int audioStream()
    {
        return CarVolumeHelper.audioStream(this);
    }

    public int audioVolume()
    {
        return CarVolumeHelper.audioVolume(this);
    }

    public boolean isAudioCaptured()
    {
        return CarVolumeHelper.isAudioCaptured(this);
    }

    @Override
    public int getVolume()
    {
        return CarVolumeHelper.getVolume(this);
    }

    @Override
    public void setVolume(int volume)
    {
        CarVolumeHelper.setVolume(this, volume);
    }

    @Override
    public int externalLocationType()
    {
        return LocationHelper.externalLocationType(this);
    }

    @Override
    public long locationTimestamp()
    {
        return LocationHelper.locationTimestamp(this);
    }

    @Override
    public void startLocationUpdates(int how)
    {
        LocationHelper.startLocationUpdates(this, how);
    }

    @Override
    public void stopLocationUpdates()
    {
        LocationHelper.stopLocationUpdates(this);
    }

    @Override
    public boolean canCall()
    {
        return mCanCall;
    }

    public boolean isDriving()
    {
        return mDriving;
    }

    @Override
    public boolean hasLocation()
    {
        return mHasLocation;
    }

    @Override
    public boolean inCall()
    {
        return mIsInCall;
    }

    @Override
    public String getVehicleID()
    {
        return CarLinkDefaults.getVehicleID(this);
    }

    @Override
    public void showHomeScreen()
    {
        CarLinkDefaults.showHomeScreen(this);
    }

    @Override
    public Location getLocation()
    {
        return mLastLocation;
    }

    @Override
    public int mainScreenFlags()
    {
        return CarLinkDefaults.mainScreenFlags(this);
    }

    @Override
    public boolean call(String number)
    {
        try
        {
            // The number is passed as both arguments, and any SDK exception yields false.
            return myspin().initiatePhoneCall(number, number);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public boolean isConnected()
    {
        try
        {
            // Any exception is reported as not connected.
            return myspin().isConnected();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public boolean showNotification(boolean show)
    {
        return CarLinkDefaults.showNotification(this, show);
    }

    @Override
    public int requestFocus()
    {
        // Without an audio focus listener, no SDK request is made and focus is reported as granted
        // with 1.
        if ( myAudioFocusListener != null )
        {
            // Clearing the stored result first means a grant from an earlier request cannot make
            // this one look successful.
            myAudioFocusListener.reset();
            try
            {
                myspin().requestAudioFocus(AudioType.CriticalAnnouncement);
                // The wait below blocks for up to AUDIO_TIMEOUT, so calling this on the main
                // thread is logged but still carried out.
                if ( Looper.myLooper() == Looper.getMainLooper() )
                    Log.e(TAG, "request audio focus in main thread!");
                myAudioFocusListener.waitForResult( AUDIO_TIMEOUT );
                if ( !myAudioFocusListener.succeeded()  )
                {
                    Log.e(TAG, "requestAudioFocus failed: " + myAudioFocusListener.statusMessage());
                    // A failed or timed-out request is released before returning -1.
                    myspin().releaseAudioFocus(AudioType.CriticalAnnouncement);
                    return -1;
                }
            }
            catch ( Exception e )
            {
                Log.e(TAG, "requestAudioFocus", e );
                return -1;
            }
        }
        return 1;
    }

    @Override
    public void abandonFocus()
    {
        if ( myAudioFocusListener == null )
            return;
        // Focus is released only when the stored result of the last request was a grant.
        if ( myAudioFocusListener.succeeded() )
        {
            try
            {
                myspin().releaseAudioFocus(AudioType.CriticalAnnouncement);
            }
            catch (MySpinException e)
            {
                Log.e(TAG, "releaseAudioFocus failed" );
            }
        }
    }

    private void registerForEvents()
    {
        try
        {
            // Any MySpinException stops the sequence, so later steps such as setCurrentLink are
            // skipped.
            mDriving = false;
            for (long key : DATA_KEYS)
                myspin().registerVehicleDataListenerForKey(mVehicleDataListener, key);

            // Two-wheelers that need focus control get the 2W screen flags, connected value 5 and
            // the focus listener; every other head unit gets BOSCH_FLAGS and 1.
            if ( myspin().isTwoWheeler() && myspin().requiresFocusControl() )
            {
                mScreenFlags = BOSCH_2W_FLAGS;
                mConnectedFlags = 5;
                myspin().setFocusControlListener(mFocusControlListener);
            }
            else
            {
                mScreenFlags = BOSCH_FLAGS;
                mConnectedFlags = 1;
            }

            // A fresh audio listener is created on each connection; without audio capability it
            // stays null and requestFocus returns 1 without asking the SDK.
            if (myspin().hasAudioHandlingCapability())
            {
                myAudioFocusListener = new MyAudioFocusListener();
                myspin().addAudioFocusListener(myAudioFocusListener);
            }
            myspin().registerForPhoneCallStateEvents(mPhoneCallStateListener);
            // Pulls current values through the same listener, so the cached state is filled
            // without waiting for the first update.
            for (long key : DATA_KEYS)
            {
                if (myspin().canAccessVehicleData(key))
                    mVehicleDataListener.onVehicleDataUpdate(key, myspin().getVehicleData(key));
                else
                    Log.w(TAG, "Cannot access data key: " + dataKeyName(key));
            }
            mCanCall = myspin().hasPhoneCallCapability();
            // Overwrites any mHasLocation set by the initial NMEA pull above with the SDK
            // capability flag.
            mHasLocation = myspin().hasPositionInformationCapability();
            // This link becomes current only after every registration above has succeeded.
            CarLinks.getInstance().setCurrentLink(this);
        }
        catch (MySpinException e)
        {
            Log.e(TAG, "registerForEvents", e);
        }
        Log.d(TAG, "registerForEvents Location: " + mHasLocation  + " Phone: " + canCall());
    }

    private void unregisterFromEvents()
    {
        Log.d(TAG, "unregisterFromEvents");
        // Clears the flags and the current link first, then detaches each SDK listener; the audio
        // listener is dropped so the next connection creates a new one.
        mDriving = false;
        mCanCall = false;
        mIsInCall = false;
        mHasLocation = false;
        CarLinks.getInstance().setCurrentLink(null);
        myspin().removeFocusControlListener();
        myspin().unregisterVehicleDataListener(mVehicleDataListener);
        myspin().unregisterForPhoneCallStateEvents();
        if ( myAudioFocusListener != null )
        {
            myspin().removeAudioFocusListener( myAudioFocusListener );
            myAudioFocusListener = null;
        }
        mHasLocation = false;
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        ActivityLifecycleBridge.onActivityStarted(this, activity);
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        // Each resume registers a new display listener, then scans the displays already present,
        // because the listener only reports displays added later.
        final DisplayManager dm = (DisplayManager)activity.getSystemService(Context.DISPLAY_SERVICE);
        if ( dm == null )
            return;
        // A null handler makes the callbacks run on the calling thread's looper.
        dm.registerDisplayListener( mDisplayListener = new MyDisplayManagerListener(), null);
        for ( Display display : dm.getDisplays() )
        {
            Log.i(TAG, display.getName() + " == " + mDisplayName );
            if ( display.getName().equals(mDisplayName) )
            {
                showPresentation(display);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // Undoes onActivityResumed: the listener is unregistered and dropped and the presentation
        // is dismissed, so each resume and pause pair leaves nothing registered.
        if ( mDisplayListener != null )
        {
            DisplayManager dm = (DisplayManager)activity.getSystemService(Context.DISPLAY_SERVICE);
            if (dm != null)
            {
                dm.unregisterDisplayListener(mDisplayListener);
            }
            mDisplayListener = null;
            hidePresentation();
        }
    }

    @Override
    public void registerDialog(Dialog d)
    {
        myspin().registerDialog(d);
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        ActivityLifecycleBridge.onActivityDestroyed(this, activity);
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        ActivityLifecycleBridge.onActivityStopped(this, activity);
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
        ActivityLifecycleBridge.onActivityCreated(this, activity);
    }

    @Override
    public void registerApplication(Application app)
    {
        myspin().registerApplication(app);
        myspin().registerConnectionStateListener(mConnectionListener);
        // The returned name decides which display gets the presentation; a null name means no
        // display will match.
        mDisplayName = myspin().requestMySpinDisplay(App.class);
        if ( mDisplayName == null )
            Log.e(TAG, "mDisplayName is null");
        // If a connection already exists, events are set up now rather than waiting for a
        // connection state change.
        if ( isConnected() )
            registerForEvents();
    }

    @Override
    public void onSplashFinished(Activity splash)
    {
        CarLinkDefaults.onSplashFinished(this, splash);
    }

    @Override
    public void exitApplication(Application app)
    {
        ActivityLifecycleBridge.exitApplication(this, app);
    }
}
