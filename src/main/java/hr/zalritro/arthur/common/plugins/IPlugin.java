package hr.zalritro.arthur.common.plugins;

import android.app.Activity;
import android.app.Application;

/**
 * A plugin that Plugins hands the application and activity lifecycle to.
 * ActivityLifecycleBridge holds the defaults that do nothing.
 */
public interface IPlugin {
    void exitApplication(Application app);

    void registerApplication(Application app);

    void onActivityCreated(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);
}
