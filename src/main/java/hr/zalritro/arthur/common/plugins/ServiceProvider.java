/*
 * Gives a base IServiceProvider whose invoke turns each request into an error reply through
 * Plugins.sendError. Each lifecycle callback forwards itself and its argument to
 * ActivityLifecycleBridge, so subclasses keep that forwarding unless they override it.
 */
package hr.zalritro.arthur.common.plugins;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import lifecycle.ActivityLifecycleBridge;

import org.json.JSONArray;

public class ServiceProvider implements IServiceProvider {
    private static final String TAG = "ServiceProvider";
    @Override
    public void invoke(int id, String method, JSONArray arguments) {
        Log.d(TAG, "invoking method " + method);
        try {
            // No method can be invoked on the base provider.
            throw null;
        } catch (Exception x) {
            // throw null raises a NullPointerException, so this handler runs on every call and the
            // caller's id always gets an error that names the method.
            String err = "Cannot invoke " + method + " err " + x.getMessage();
            Plugins.getInstance().sendError(id, err);
        }
    }

    @Override public void exitApplication(Application app) { ActivityLifecycleBridge.exitApplication(this, app); }
    @Override public void onActivityCreated(Activity activity) { ActivityLifecycleBridge.onActivityCreated(this, activity); }
    @Override public void onActivityDestroyed(Activity activity) { ActivityLifecycleBridge.onActivityDestroyed(this, activity); }
    @Override public void onActivityPaused(Activity activity) { ActivityLifecycleBridge.onActivityPaused(this, activity); }
    @Override public void onActivityResumed(Activity activity) { ActivityLifecycleBridge.onActivityResumed(this, activity); }
    @Override public void onActivityStarted(Activity activity) { ActivityLifecycleBridge.onActivityStarted(this, activity); }
    @Override public void onActivityStopped(Activity activity) { ActivityLifecycleBridge.onActivityStopped(this, activity); }
    @Override public void registerApplication(Application app) { ActivityLifecycleBridge.registerApplication(this, app); }
}
