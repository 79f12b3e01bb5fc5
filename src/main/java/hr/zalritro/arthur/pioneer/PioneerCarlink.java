/*
 * Connects the app to a Pioneer head unit through the Pioneer kit, and serves as the current car
 * link and location source while the unit is in advanced app mode. registerApplication reads
 * certification data from metadata and starts the kit with the mAAM2 listener. The kit then calls
 * back when the unit enters or leaves that mode and when drive state changes. When the unit has a
 * location device, position updates are kept in mLastLocation. Entering the mode makes this the
 * current link, opens PioneerActivity and reports the state to native code, and leaving undoes
 * these steps, while activity lifecycle callbacks redirect activities to PioneerActivity during a
 * connection.
 */
package hr.zalritro.arthur.pioneer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import carlink.CarLinkDefaults;

import metadata.MetadataReader;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.carlink.ICarLink;
import hr.zalritro.arthur.common.plugins.IPluginLocation;

import jp.selvedex.ce.aam2.AAM2Kit_Lib.PioneerKitWrapper;
import jp.selvedex.mbg.pioneerkit.ExtCertifiedInfo;
import jp.selvedex.mbg.pioneerkit.ExtDeviceSpecInfo;
import jp.selvedex.mbg.pioneerkit.IExtLocationListener;
import jp.selvedex.mbg.pioneerkit.IExtRequiredListener;

import lifecycle.ActivityLifecycleBridge;
import helpers.LocationHelper;

public class PioneerCarlink implements ICarLink, IPluginLocation {

    private final static String TAG = "PioneerCarlink";
    /**
     * True while the unit reports that it is not drive-stopping; reset to false on entering and on
     * leaving advanced app mode.
     */
    private boolean mDriving;

    private IExtLocationListener mLocationListener;
    private ExtCertifiedInfo mCertificate;
    private Location mLastLocation = null;

    @Override public void registerApplication(Application app)
    {
        MetadataReader info = new MetadataReader();
        // The three metadata values form the certificate handed back to the kit from
        // onRequireCertification.
        mCertificate = new ExtCertifiedInfo(info.getString("pioneer_Manufacturer"), info.getString("pioneer_Package"), info.getString("pioneer_Key"));

        if (!PioneerKitWrapper.pStartPioneerKit(app, mAAM2))
            Log.d(TAG, "AAM2Kit.pStartAAM2Kit FAILED!");

        // The instanceof check keeps repeated registration from stacking PioneerEH on top of
        // itself.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof PioneerEH))
            Thread.setDefaultUncaughtExceptionHandler(new PioneerEH());
    }

    private final IExtRequiredListener mAAM2 = new IExtRequiredListener()
    {
        // Called with the result of the Pioneer certification.
        public void onCertifiedResult(boolean isSuccess)
        {
            Log.d(TAG, "onAAM2CertifiedResult " + isSuccess);
        }

        // Returns the application information certified by Pioneer to the SDK.
        public ExtCertifiedInfo onRequireCertification()
        {
            // Returns the certificate built in registerApplication just before the kit was
            // started.
            return mCertificate;
        }

        // This callback is called when the unit is in the AAM2 state.
        public void onStartAdvancedAppMode(ExtDeviceSpecInfo data)
        {
            Log.d(TAG, "onAAM2StartAdvancedAppMode");

            mDriving = false;
            CarLinks.getInstance().setCurrentLink(PioneerCarlink.this);

            startPioneerActivity();
            PioneerKitWrapper.pSetSoundCategory(2);

            // A location listener is registered only when the unit reports a location device. If
            // registration fails, the field goes back to null, so hasLocation and getLocation
            // report no location.
            if (data.getLocationDevice() != 0)
            {   mLocationListener = createLocListener();
                if (!PioneerKitWrapper.pRegisterLocationListener(mLocationListener))
                    mLocationListener = null;
            }

            // AAM2 connected
            Natives.carStateChanged(5, 1);
            // Reads the current drive state right away instead of waiting for the first change
            // callback, so mDriving and native code start in step.
            onReceiveDriveStopping(PioneerKitWrapper.pIsDriveStopping());
        }

        // This callback is called when the unit is in the AAM2 state is released.
        public void onStopAdvancedAppMode()
        {
            Log.d(TAG, "onAAM2StopAdvancedAppMode");
            mDriving = false;
            CarLinks.getInstance().setCurrentLink(null);

            Natives.carStateChanged(5, 0);

            // Unregisters the same listener object that was registered, then drops it so
            // getLocation returns null.
            if (mLocationListener != null)
            {   PioneerKitWrapper.pUnregisterLocationListener(mLocationListener);
                mLocationListener = null;
            }

            Activity pioneerActivity = PioneerActivity.INSTANCE;
            // PioneerActivity is closed and the main activity brought back only when
            // PioneerActivity is alive.
            if (pioneerActivity != null) {
                pioneerActivity.finish();
                App.startMainActivity(AppClass.getInstance());
            }
        }

        // This callback is called when drive state is changed.
        public void onReceiveDriveStopping(boolean isDriveStopping)
        {
            // Driving is the inverse of drive-stopping; native code receives 1 for driving and 0
            // otherwise.
            mDriving = !isDriveStopping;
            Log.d(TAG, "onAAM2ReceiveDriveStopping " + isDriveStopping);
            Natives.carStateChanged(2, mDriving ? 1 : 0);
        }

        // This callback is called when parking brake is changed.
        public void onReceiveParkingInfo(boolean isParkingOn)
        {
            // ***** This call back does not affect the process. *****
        }

        // This callback is called when parking switch is changed.
        public void onReceiveParkingSwitch(boolean isParkingSwitchOn)
        {
            // ***** This call back does not affect the process. *****
        }
    };

    /**
     * Asks the package manager for the package info and treats NameNotFoundException as not
     * installed.
     */
    private static boolean hasLauncher(String packageName)
    {   try {
            AppClass.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static final String[] knownLaunchers = {
            "jp.selvedex.mbg.appradio.AppRadioLauncher",
            "jp.selvedex.mbgdop.appradio.AppRadioLauncher"
    };

    private static boolean checkPioneerService()
    {
        // At least, one of known launchers must be installed.
        // Otherwise, "Pioneer AAM launcher is not installed!" exception will be thrown.
        Intent intent = new Intent();
        intent.setAction ("com.extscreen.service");
        // Each installed launcher is tried in order with the same service class name. The first
        // whose service resolves for the action wins, and an installed launcher without that
        // service is skipped.
        for (final String launcher : knownLaunchers)
            if (hasLauncher(launcher))
            {
                intent.setComponent (new ComponentName(launcher, "jp.selvedex.mbg.appradio.AppRadioService.app.ExtScreenService"));
                if (AppClass.getInstance().getPackageManager().queryIntentServices(intent, 0).size() > 0)
                    return true;
            }

        return false;
    }

    private IExtLocationListener createLocListener() {
        // Each update copies the kit's fix into a new Location with provider "AAM2" and replaces
        // mLastLocation. The time comes from the device clock when the unit does not report real
        // GPS time.
        return data -> {
            Location location = new Location("AAM2");
            location.setLatitude(data.getLatitude());
            location.setLongitude(data.getLongitude());
            location.setBearing(data.getBearing());
            location.setAltitude(data.getAltitude());
            location.setSpeed(data.getSpeed());
            location.setAccuracy(data.getAccuracy());
            location.setTime(data.isRealGpsTime() ? data.getTime() : System.currentTimeMillis());
            mLastLocation = location;
        };
    }

	@SuppressLint("SuspiciousIndentation")
    public PioneerCarlink() {
		// Construction fails with a RuntimeException when no known launcher offers the service, so
		// no instance exists without one.
		if (!checkPioneerService()) {
			throw new RuntimeException("Pioneer AAM launcher is not installed!");
		}
	}

    /**
     * This and the similar overrides pass this link to CarLinkDefaults and return its answer
     * unchanged.
     */
    @Override public boolean canCall() {
		return CarLinkDefaults.canCall(this);
	}

	@Override public boolean call(String number) {
		return CarLinkDefaults.call(this, number);
	}

	@Override public boolean playFile(String absolutePath) {
		return CarLinkDefaults.playFile(this, absolutePath);
	}

	@Override public boolean playToFile() { return CarLinkDefaults.playToFile(this); }

	@Override public void exitApplication(Application app) {
        // Stops the kit with the same listener object that was passed when it was started.
        PioneerKitWrapper.pStopPioneerKit(app, mAAM2);
	}

	@Override public String getVehicleID() {
		return CarLinkDefaults.getVehicleID(this);
	}

	@Override public String getProperty(String key) {
		return CarLinkDefaults.getProperty(this, key);
	}

	@Override public int dpi(View root) {
		return CarLinkDefaults.dpi(this, root);
	}

	@Override public int lockedOrientation() {
        return CarLinkDefaults.lockedOrientation(this);
	}

    @Override public boolean inCall() {
        return false;
    }

    private void startPioneerActivity() {
        // NEW_TASK is required when starting from the application context rather than from an
        // activity; CLEAR_TOP closes any activities above an existing PioneerActivity in its task.
        AppClass.getInstance().startActivity(
                new Intent(Intent.ACTION_MAIN)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .setClass(AppClass.getInstance(), PioneerActivity.class)
        );
    }

    @Override public int externalLocationType() {
        return LocationHelper.externalLocationType(this);
    }

    @Override public void startLocationUpdates(int minIntervalMs) {
        LocationHelper.startLocationUpdates(this, minIntervalMs);
    }

    @Override public void stopLocationUpdates() {
        LocationHelper.stopLocationUpdates(this);
    }

    /**
     * True only while a location listener is registered with the kit.
     */
    @Override public boolean hasLocation() { return mLocationListener != null; }

    @Override public Location getLocation() {
        // Null when no listener is registered, and also before the first update has arrived.
        return (mLocationListener != null) ? mLastLocation : null;
    }

    @Override public long locationTimestamp() {
        return LocationHelper.locationTimestamp(this);
    }

    @Override public boolean showNotification(boolean emphasis) {
        return CarLinkDefaults.showNotification(this, emphasis);
    }

    public void showHomeScreen() {
        CarLinkDefaults.showHomeScreen(this);
    }

    @Override public void registerDialog(Dialog dialog) {
        CarLinkDefaults.registerDialog(this, dialog);
    }

    @Override public void onSplashFinished(Activity splashActivity) {
        CarLinkDefaults.onSplashFinished(this, splashActivity);
    }

    @Override public int mainScreenFlags() { return CarLinkDefaults.mainScreenFlags(this); }

    @Override public int mapKey(int keyCode, KeyEvent event) {
        return CarLinkDefaults.mapKey(this, keyCode, event);
    }

    /**
     * Asks the kit directly on each call instead of using state kept here.
     */
    public boolean isConnected() { return PioneerKitWrapper.pIsAdvancedAppMode(); }

    public boolean isDriving() {
        return mDriving;
    }

    @Override public void onActivityCreated(Activity activity) {
        Log.d(TAG, "onActivityCreated");
        // While connected, any created activity is closed and PioneerActivity is started in its
        // place.
        if (isConnected())
        {   activity.finish();
            startPioneerActivity();
        }
    }

    @Override public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted");
        if (isConnected())
        {   activity.finish();
            startPioneerActivity();
            // Started and resumed activities also resend the current drive state through the
            // listener, which refreshes mDriving and native code.
            mAAM2.onReceiveDriveStopping(PioneerKitWrapper.pIsDriveStopping());
        }
    }

    @Override public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed");
        if (isConnected())
        {   activity.finish();
            startPioneerActivity();
            mAAM2.onReceiveDriveStopping(PioneerKitWrapper.pIsDriveStopping());
        }
    }

    @Override public void onActivityPaused(Activity activity) { Log.d(TAG, "onActivityPaused");    }

    @Override public void onActivityStopped(Activity activity) {        ActivityLifecycleBridge.onActivityStopped(this, activity);    }

    @Override public void onActivityDestroyed(Activity activity) { Log.d(TAG, "onActivityDestroyed");   }

    private static class PioneerEH implements Thread.UncaughtExceptionHandler {

        /**
         * Captured when PioneerEH is constructed, which registerApplication does before installing
         * it, so it holds the handler that was the default until then.
         */
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
            /*
                Swallow an IllegalArgumentException thrown from onServiceDisconnected
                of the Pioneer kit; everything else goes to the previous handler.
            */
            if (e instanceof IllegalArgumentException)
            {   for (final StackTraceElement line: e.getStackTrace())
                    if (line.getMethodName().contains("onServiceDisconnected"))
                        if (line.getClassName().contains("jp.selvedex.mbg.pioneerkit"))
                            return;
            }

            oldHandler.uncaughtException(t, e);
        }
    }
}
