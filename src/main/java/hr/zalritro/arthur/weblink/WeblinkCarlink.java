/*
 * Adapts the shared car-link base class to one concrete link by forwarding almost every hook to a
 * static helper, passing this instance along so the helper can work against it. Calls, properties,
 * key mapping, dialogs, splash and notifications go to CarLinkDefaults. Volume and audio queries
 * go to CarVolumeHelper, and activity lifecycle and exit go to ActivityLifecycleBridge. Only the
 * connection handlers carry their own logic, reacting to presentation-mode and connection-state
 * changes.
 */
package hr.zalritro.arthur.weblink;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.wlcommon.WLCommonCarlink;

import carlink.CarLinkDefaults;

import lifecycle.ActivityLifecycleBridge;
import defaults.CarVolumeHelper;

public class WeblinkCarlink
    extends WLCommonCarlink
{
    private static final String
        TAG = WeblinkCarlink.class.getSimpleName();

    @Override
    public boolean call(String phoneNumber)
    {
        return CarLinkDefaults.call(this, phoneNumber);
    }

    @Override
    public boolean canCall()
    {
        return CarLinkDefaults.canCall(this);
    }

    @Override
    protected void createConnectionHandlers()
    {
        // Presentation changes are wrapped in ConnectionChangedWithMemory rather than assigned as
        // a bare lambda like the connection-state handler below.
        mOnPresentationModeChanged = new ConnectionChangedWithMemory(presentation ->
        {
            Log.d( TAG, "presentation mode: " + presentation );
            // The frame rate is updated before native code is told of the change, so that order
            // holds on every presentation switch.
            WLCommonCarlink.updateFrameRate(presentation);
            // The boolean goes to native code as an int under state 5: true is sent as 1 and false
            // as 0.
            Natives.carStateChanged( 5, presentation ? 1 : 0 );
        });
        // Connection-state changes are only logged; nothing else here reacts to them.
        mOnConnectionStateChanged = state -> Log.d( TAG, "connection state: " + state );
    }

    /**
     * Every volume and audio hook goes to CarVolumeHelper instead of CarLinkDefaults.
     */
    @Override
    public int audioStream() { return CarVolumeHelper.audioStream(this); }

    @Override
    public int audioVolume() { return CarVolumeHelper.audioVolume(this); }

    @Override
    public int dpi(View view)
    {
        return CarLinkDefaults.dpi(this, view);
    }

    @Override
    public void exitApplication(Application app)
    {
        // Exit is handled by the lifecycle bridge, alongside the paused, started and stopped
        // callbacks below.
        ActivityLifecycleBridge.exitApplication(this, app);
    }

    @Override
    public String getProperty(String name)
    {
        return CarLinkDefaults.getProperty(this, name);
    }

    @Override
    public String getVehicleID()
    {
        return CarLinkDefaults.getVehicleID(this);
    }

    @Override
    public int getVolume() { return CarVolumeHelper.getVolume(this); }

    @Override
    public boolean inCall()
    {
        return CarLinkDefaults.inCall(this);
    }

    @Override
    public boolean isDriving()
    {
        return CarLinkDefaults.isDriving(this);
    }

    @Override
    public int lockedOrientation()
    {
        return CarLinkDefaults.lockedOrientation(this);
    }

    @Override
    public int mainScreenFlags()
    {
        return CarLinkDefaults.mainScreenFlags(this);
    }

    @Override
    public int mapKey(int key, KeyEvent ev)
    {
        return CarLinkDefaults.mapKey(this, key, ev);
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        ActivityLifecycleBridge.onActivityPaused(this, activity);
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        ActivityLifecycleBridge.onActivityStarted(this, activity);
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        ActivityLifecycleBridge.onActivityStopped(this, activity);
    }

    @Override
    public void onSplashFinished(Activity activity)
    {
        CarLinkDefaults.onSplashFinished(this, activity);
    }

    @Override
    public void registerDialog(Dialog dialog)
    {
        CarLinkDefaults.registerDialog(this, dialog);
    }

    @Override
    public void setVolume(int volume) { CarVolumeHelper.setVolume(this, volume); }

    @Override
    public boolean showNotification(boolean p)
    {
        return CarLinkDefaults.showNotification(this, p);
    }

    @Override
    public int voiceDelay() { return CarVolumeHelper.voiceDelay(this); }
}
