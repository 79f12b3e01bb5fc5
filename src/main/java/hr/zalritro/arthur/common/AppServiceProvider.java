/*
 * Implements the plugin service-provider interface purely by delegation: invoke hands the handle,
 * method id and JSON payload to AppClass.dispatchMethod, and each application or activity
 * lifecycle callback goes to the matching static ActivityLifecycleBridge method along with this
 * provider instance. The class has no fields, so call order and threading are whatever the callers
 * and those targets require.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.app.Application;

import hr.zalritro.arthur.common.plugins.IServiceProvider;

import lifecycle.ActivityLifecycleBridge;

import org.json.JSONArray;

// Forwards service provider calls to the application
final public class AppServiceProvider implements IServiceProvider {
	@Override public final void invoke(final int p_handle, final String p_methodId, final org.json.JSONArray p_data) {
		// Nothing is returned to the caller, so any result or error handling is left to AppClass.
		AppClass.dispatchMethod(p_handle, p_methodId, p_data);
	}
	@Override public void exitApplication(final Application p_app) {
		ActivityLifecycleBridge.exitApplication(this, p_app);
	}
	@Override public void onActivityCreated(final Activity p_activity) {
		ActivityLifecycleBridge.onActivityCreated(this, p_activity);
	}
	@Override public void onActivityDestroyed(final Activity p_activity) {
		ActivityLifecycleBridge.onActivityDestroyed(this, p_activity);
	}
	@Override public void onActivityPaused(final Activity p_activity) {
		ActivityLifecycleBridge.onActivityPaused(this, p_activity);
	}
	@Override public void onActivityResumed(final Activity p_activity) {
		ActivityLifecycleBridge.onActivityResumed(this, p_activity);
	}
	@Override public void onActivityStarted(final Activity p_activity) {
		ActivityLifecycleBridge.onActivityStarted(this, p_activity);
	}
	@Override public void onActivityStopped(final Activity p_activity) {
		ActivityLifecycleBridge.onActivityStopped(this, p_activity);
	}
	@Override public void registerApplication(final Application p_app) {
		ActivityLifecycleBridge.registerApplication(this, p_app);
	}
}
