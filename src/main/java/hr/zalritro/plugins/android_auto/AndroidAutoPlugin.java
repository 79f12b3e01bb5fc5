/*
 * Implements the car link that the main screen session makes current. It keeps no state: most
 * methods forward to static helpers in CarLinkDefaults, and exitApplication and the activity
 * lifecycle callbacks forward to ActivityLifecycleBridge. Each helper is passed this object as its
 * first argument, so a helper can act on this link. Two methods behave differently: isConnected
 * answers true with no check, and registerApplication only writes a log line. Changing behaviour
 * for Android Auto therefore means overriding one method here rather than changing a shared
 * default.
 */
package hr.zalritro.plugins.android_auto;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import hr.zalritro.arthur.common.carlink.ICarLink;

import carlink.CarLinkDefaults;

import lifecycle.ActivityLifecycleBridge;

/** Car link for Android Auto, which is always connected. */
public class AndroidAutoPlugin implements ICarLink
{
    private final static String TAG = "Android Auto Plugin";

    @Override
    public int mapKey(int androidKeyCode, KeyEvent event)
    {
        // Key mapping is not changed for this link, so every key code goes through the shared
        // default mapping.
        return CarLinkDefaults.mapKey(this, androidKeyCode, event);
    }

    //----------------------------------------------------------------------------------------
    // Methods delegating to CarLinkDefaults
    //----------------------------------------------------------------------------------------

    @Override
    public void onSplashFinished(Activity splashActivity)
    {
        CarLinkDefaults.onSplashFinished(this, splashActivity);
    }

    @Override
    public int dpi(View v)
    {
        return CarLinkDefaults.dpi(this, v);
    }

    @Override
    public int lockedOrientation()
    {
        return CarLinkDefaults.lockedOrientation(this);
    }

    @Override
    public boolean isConnected()
    {
        // Always reports a connection, because this link only becomes current after the car host
        // has opened a session.
        return true;
    }

    @Override
    public boolean canCall()
    {
        return CarLinkDefaults.canCall(this);
    }

    @Override
    public String getProperty(String name)
    {
        return CarLinkDefaults.getProperty(this, name);
    }

    @Override
    public void exitApplication(Application application)
    {
        // Unlike the other non-lifecycle methods, exiting goes through ActivityLifecycleBridge
        // instead of CarLinkDefaults.
        ActivityLifecycleBridge.exitApplication(this, application);
    }

    @Override
    public void showHomeScreen()
    {
        CarLinkDefaults.showHomeScreen(this);
    }

    @Override
    public void registerDialog(Dialog dialog)
    {
        CarLinkDefaults.registerDialog(this, dialog);
    }

    @Override
    public String getVehicleID()
    {
        return CarLinkDefaults.getVehicleID(this);
    }
    @Override
    public boolean playFile(String filename)
    {
        return CarLinkDefaults.playFile(this, filename);
    }

    @Override
    public boolean playToFile()
    {
        return CarLinkDefaults.playToFile(this);
    }

    @Override
    public boolean inCall()
    {
        return CarLinkDefaults.inCall(this);
    }

    @Override
    public boolean call(String number)
    {
        return CarLinkDefaults.call(this, number);
    }

    @Override
    public boolean showNotification(boolean turninfo)
    {
        return CarLinkDefaults.showNotification(this, turninfo);
    }

    @Override
    public int mainScreenFlags()
    {
        return CarLinkDefaults.mainScreenFlags(this);
    }

    public boolean isDriving()
    {
        return CarLinkDefaults.isDriving(this);
    }

    //----------------------------------------------------------------------------------
    // Methods for overriding lifecycle methods
    //----------------------------------------------------------------------------------

    @Override
    public void registerApplication(Application application)
    {
        // Nothing is registered with the application. The call is only logged.
        Log.d(TAG, "registerApplication");
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
        ActivityLifecycleBridge.onActivityCreated(this, activity);
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        ActivityLifecycleBridge.onActivityStarted(this, activity);
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        ActivityLifecycleBridge.onActivityResumed(this, activity);
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        ActivityLifecycleBridge.onActivityPaused(this, activity);
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        ActivityLifecycleBridge.onActivityStopped(this, activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        ActivityLifecycleBridge.onActivityDestroyed(this, activity);
    }

}
