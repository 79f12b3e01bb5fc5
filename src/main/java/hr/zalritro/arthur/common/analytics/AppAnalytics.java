package hr.zalritro.arthur.common.analytics;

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
}
