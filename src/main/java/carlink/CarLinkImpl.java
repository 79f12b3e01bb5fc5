/*
 * Implements the car-link interface by delegating each call to a static helper and passing itself
 * as the first argument. Activity lifecycle callbacks, application registration and application
 * exit go to ActivityLifecycleBridge. The other operations go to CarLinkDefaults, so their results
 * are those fixed fallbacks. isConnected is the one exception: it asks CarLinks.isSupported()
 * directly.
 */
package carlink;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.carlink.ICarLink;
import lifecycle.ActivityLifecycleBridge;

/**
 * Holds no fields, so each method's behaviour comes entirely from the static helper it calls.
 */
public final class CarLinkImpl implements ICarLink {

    @Override
    public boolean call(String uri) {
        // Always false through the defaults, so callers should not expect the call to be placed.
        return CarLinkDefaults.call(this, uri);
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
    public void exitApplication(Application context) {
        // Exit is routed through the lifecycle bridge together with the activity callbacks, not
        // through the defaults.
        ActivityLifecycleBridge.exitApplication(this, context);
    }

    @Override
    public String getProperty(String property) {
        return CarLinkDefaults.getProperty(this, property);
    }

    @Override
    public String getVehicleID() {
        // The default yields null, so callers must cope with a missing vehicle ID.
        return CarLinkDefaults.getVehicleID(this);
    }

    @Override
    public boolean inCall() {
        return CarLinkDefaults.inCall(this);
    }

    @Override
    public final boolean isConnected() {
        // Connection state depends on whether CarLinks reports support;
        // CarLinkDefaults.isConnected, which always returns false, is bypassed.
        return CarLinks.isSupported();
    }

    @Override
    public int lockedOrientation() {
        return CarLinkDefaults.lockedOrientation(this);
    }

    @Override
    public int mainScreenFlags() {
        // Resolves to the constant 31 from the defaults.
        return CarLinkDefaults.mainScreenFlags(this);
    }

    @Override
    public int mapKey(int keyCode, KeyEvent keyEvent) {
        // Each key maps to itself, because the default returns keyCode unchanged.
        return CarLinkDefaults.mapKey(this, keyCode, keyEvent);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        ActivityLifecycleBridge.onActivityCreated(this, activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ActivityLifecycleBridge.onActivityDestroyed(this, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityLifecycleBridge.onActivityPaused(this, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityLifecycleBridge.onActivityResumed(this, activity);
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
    public void onSplashFinished(Activity activity) {
        // A no-op, since the default body is empty.
        CarLinkDefaults.onSplashFinished(this, activity);
    }

    @Override
    public boolean playFile(String url) {
        return CarLinkDefaults.playFile(this, url);
    }

    @Override
    public boolean playToFile() {
        return CarLinkDefaults.playToFile(this);
    }

    @Override
    public void registerApplication(Application context) {
        // The application is handed to the lifecycle bridge, the same helper that receives the
        // per-activity callbacks.
        ActivityLifecycleBridge.registerApplication(this, context);
    }

    @Override
    public void registerDialog(Dialog dialog) {
        CarLinkDefaults.registerDialog(this, dialog);
    }

    @Override
    public void showHomeScreen() {
        CarLinkDefaults.showHomeScreen(this);
    }

    @Override
    public boolean showNotification(boolean visibility) {
        // Reports false whatever visibility is requested.
        return CarLinkDefaults.showNotification(this, visibility);
    }
}
