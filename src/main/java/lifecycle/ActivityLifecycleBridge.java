package lifecycle;

import android.app.Activity;
import android.app.Application;

import hr.zalritro.arthur.common.plugins.IPlugin;

/**
 * The default lifecycle of an IPlugin: a plugin that has nothing to do on a lifecycle call hands
 * it here, and nothing is done.
 */
public abstract class ActivityLifecycleBridge {
    public static void exitApplication(IPlugin plugin, Application app) {
    }

    public static void registerApplication(IPlugin plugin, Application app) {
    }

    public static void onActivityCreated(IPlugin plugin, Activity activity) {
    }

    public static void onActivityDestroyed(IPlugin plugin, Activity activity) {
    }

    public static void onActivityPaused(IPlugin plugin, Activity activity) {
    }

    public static void onActivityResumed(IPlugin plugin, Activity activity) {
    }

    public static void onActivityStarted(IPlugin plugin, Activity activity) {
    }

    public static void onActivityStopped(IPlugin plugin, Activity activity) {
    }
}
