/*
 * Forwards the app's screen, event and purchase tracking to the Facebook app events logger. The
 * SDK is initialized once per process through a static flag. Activation on activity resume and
 * deactivation on pause are ignored until that flag is set. Screens and generic events go out as
 * viewed-content events, while searches, ratings and purchase actions map to the SDK's matching
 * standard event names.
 */
package hr.zalritro.arthur.analytics.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.analytics.AppAnalytics;
import hr.zalritro.arthur.common.DiagnosticLog;

public class FacebookAnalytics extends AppAnalytics.BASE {

    /**
     * Shared by all instances; once set, later constructors and initializeFacebookSdk calls skip
     * SDK setup.
     */
    private static boolean sFacebookSdkInitialized = false;

    private final AppEventsLogger mLogger;

    public FacebookAnalytics(Context context, String appId, Boolean expandImpressions) {
        if (!sFacebookSdkInitialized) {
            initializeFacebookSdk(context, appId);
            // An activity that is already in front when this object is built would miss its resume
            // callback, so activation is sent for it here.
            Activity activity = App.getCurrentActivity();
            if (activity != null) {
                onActivityResumed(activity);
            }
        }

        mLogger = AppEventsLogger.newLogger(context.getApplicationContext());
    }

    public static void initializeFacebookSdk(Context context, String appId) {
        if (sFacebookSdkInitialized) {
            return;
        }

        FacebookSdk.setApplicationId(appId);
        FacebookSdk.sdkInitialize(context.getApplicationContext());

        // Set only after both SDK calls return, so if either throws, the flag stays false and a
        // later call tries again.
        sFacebookSdkInitialized = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!sFacebookSdkInitialized) {
            return;
        }
        AppEventsLogger.deactivateApp(AppClass.getInstance());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!sFacebookSdkInitialized) {
            return;
        }
        AppEventsLogger.activateApp(AppClass.getInstance());
    }

    @Override
    public void sendScreen(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, name);
        mLogger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, bundle);
    }

    @Override
    public void setDimension(int dimension, String value) {
    }

    @Override
    public void sendCampaign(String uri) {
    }

    @Override
    public void sendEvent(String category, String action, String label) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);

        String eventName;

        // Category is tested before action, so a "search" category with action "rate" is still
        // logged as a search.
        if ("search".equals(category)) {
            bundle.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, action);
            bundle.putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING, label);
            eventName = AppEventsConstants.EVENT_NAME_SEARCHED;
        } else if ("rate".equals(action)) {
            // Only the maximum rating of 5 is sent besides the category; the label is not passed
            // on.
            bundle.putInt(AppEventsConstants.EVENT_PARAM_MAX_RATING_VALUE, 5);
            eventName = AppEventsConstants.EVENT_NAME_RATED;
        } else {
            // Any other event keeps its action and label under custom keys and is logged as viewed
            // content.
            bundle.putString("event", action);
            bundle.putString("param", label);
            eventName = AppEventsConstants.EVENT_NAME_VIEWED_CONTENT;
        }

        mLogger.logEvent(eventName, bundle);
    }

    @Override
    public void sendItemEvent(String action, String category, String itemId, String label, double value, String currency) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, itemId);
        // Currency of the event value
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        // Param indicating additional description of the event
        params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, label);

        // Only three action strings are recognized; any other action only logs a warning and sends
        // nothing.
        if ("purchased".equals(action)) {
            // Param value indicating whether logged event succeeded or not
            params.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, "1");
            // Param value indicating whether method of payment information available for the purchase
            params.putString(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, "1");
            // Number of items associated with the event
            params.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1);

            mLogger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, value, params);
        } else if ("purchase_failed".equals(action)) {
            params.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, "0");

            // A failed purchase is still logged as a purchase event, with value 0 and success "0"
            // instead of the item's value.
            mLogger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, 0, params);
        } else if ("checkout_started".equals(action)) {
            mLogger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, params);
        } else {
            DiagnosticLog.warn(this, "Unknown action: " + action);
        }
    }
}
