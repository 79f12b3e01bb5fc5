package hr.zalritro.arthur.common.analytics;

import android.app.Activity;
import android.app.Application;

import hr.zalritro.arthur.common.plugins.IPlugin;

/**
 * An analytics service: the engine's analytics calls, and the lifecycle of the app.
 */
public interface AppAnalytics extends IPlugin {
    void sendCampaign(String campaignUrl);

    void sendEvent(String category, String action, String label);

    void sendItemEvent(String itemId, String itemName, String category, String itemCategory, double price, String currency);

    void sendScreen(String screen);

    void setDimension(int index, String dimension);

    /**
     * A base for analytics services that need none of the lifecycle calls.
     */
    abstract class BASE implements AppAnalytics {
        public void exitApplication(Application app) {
        }

        public void registerApplication(Application app) {
        }

        public void onActivityCreated(Activity activity) {
        }

        public void onActivityDestroyed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }
    }
}
