/*
 * Loads optional analytics backends by reflection and forwards every analytics call to each
 * backend that has been created. getInstance builds the single instance and records a constructor
 * for each backend class that resolves. createAnalytics turns a recorded key into a live backend
 * and appends it to a list. Every AppAnalytics method then loops over that list in creation order,
 * so calls made before any createAnalytics reach nothing.
 */
package hr.zalritro.arthur.common.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import hr.zalritro.arthur.common.DiagnosticLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AppAnalyticsCreator implements AppAnalytics {
	private static AppAnalyticsCreator instance = null;
	/**
	 * Maps a plugin key to that backend's (Context, String, Boolean) constructor; a key is present
	 * only if its class and constructor were found.
	 */
	private Hashtable pluginConstructors = new Hashtable();
	/**
	 * Backends built by createAnalytics. Calling it twice with the same key adds two instances,
	 * and both receive every forwarded call.
	 */
	private List analyticsList = new ArrayList();

	/**
	 * Any failure, such as a missing class or no matching constructor, is swallowed without a log,
	 * so the key stays absent and hasPlugin reports false.
	 */
	private void loadPlugin(String key, String path) {
		try {
			Class clazz = Class.forName(path);
			Constructor ctr = clazz.getConstructor(new Class[]{Context.class, String.class, Boolean.class});
			pluginConstructors.put(key, ctr);

			DiagnosticLog.debug(this, "Loaded plugin: " + path);
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Synchronized so concurrent first callers share one instance and the plugin lookup runs once.
	 */
	public synchronized static AppAnalyticsCreator getInstance() {
		if (instance == null) {
			instance = new AppAnalyticsCreator();
			instance.loadPlugin("google", "hr.zalritro.arthur.analytics.firebase.AppFirebaseAnalytics");
			instance.loadPlugin("huawei", "hr.zalritro.arthur.services.huawei.HuaweiAnalytics");
		}
		return instance;
	}

	/**
	 * An unknown key returns silently. A construction failure is logged and adds nothing to the
	 * list.
	 */
	public void createAnalytics(String key, Context context, String trackingId, boolean debug) {
		if (!pluginConstructors.containsKey(key)) {
			return;
		}
		try {
			Constructor ctr = (Constructor) pluginConstructors.get(key);
			// The boolean autoboxes to Boolean, matching the Boolean.class parameter looked up in
			// loadPlugin; a backend declaring a primitive boolean parameter would not have been
			// registered.
			AppAnalytics appAnalytics = (AppAnalytics) ctr.newInstance(new Object[]{context, trackingId, debug});
			analyticsList.add(appAnalytics);
		}
		catch (Exception ex) {
			DiagnosticLog.info(this, "Cannot create " + key + " analytics", ex);
		}
	}

	public boolean hasPlugin(String key) {
		return pluginConstructors.containsKey(key);
	}

	/**
	 * This and the following forwarding methods call backends in list order. An exception thrown
	 * by one backend stops the loop, so later backends miss that call.
	 */
	public void exitApplication(Application application) {
		for (Object o : analyticsList) {
			AppAnalytics a = (AppAnalytics) o;
			a.exitApplication(application);
		}
	}

	public void onActivityCreated(Activity activity) {
		for (Object o : analyticsList) {
			AppAnalytics a = (AppAnalytics) o;
			a.onActivityCreated(activity);
		}
	}

	public void onActivityDestroyed(Activity activity) {
		for (Object o : analyticsList) {
			AppAnalytics a = (AppAnalytics) o;
			a.onActivityDestroyed(activity);
		}
	}

	public void onActivityPaused(Activity activity) {
		for (Object o : analyticsList) {
			AppAnalytics a = (AppAnalytics) o;
			a.onActivityPaused(activity);
		}
	}

	public void onActivityResumed(Activity activity) {
		for (Object o : analyticsList) {
			AppAnalytics a = (AppAnalytics) o;
			a.onActivityResumed(activity);
		}
	}

	public void onActivityStarted(Activity activity) {
		for (Object o : analyticsList) {
			AppAnalytics a = (AppAnalytics) o;
			a.onActivityStarted(activity);
		}
	}

	public void onActivityStopped(Activity activity) {
		for (Object o : analyticsList) {
			AppAnalytics a = (AppAnalytics) o;
			a.onActivityStopped(activity);
		}
	}

	public void registerApplication(Application application) {
		for (Object o : analyticsList) {
			AppAnalytics a = (AppAnalytics) o;
			a.registerApplication(application);
		}
	}

	public void sendCampaign(String url) {
		for (Object o : analyticsList) {
			AppAnalytics a = (AppAnalytics) o;
			a.sendCampaign(url);
		}
	}

	public void sendEvent(String category, String action, String label) {
		for (Object o : analyticsList) {
			AppAnalytics a = (AppAnalytics) o;
			a.sendEvent(category, action, label);
		}
	}

	public void sendItemEvent(String transactionId, String productName, String sku, String value, double price, String category) {
		for (Object o : analyticsList) {
			AppAnalytics a = (AppAnalytics) o;
			a.sendItemEvent(transactionId, productName, sku, value, price, category);
		}
	}

	public void sendScreen(String screenName) {
		for (Object o : analyticsList) {
			AppAnalytics a = (AppAnalytics) o;
			a.sendScreen(screenName);
		}
	}

	public void setDimension(int index, String value) {
		for (Object o : analyticsList) {
			AppAnalytics a = (AppAnalytics) o;
			a.setDimension(index, value);
		}
	}
}
