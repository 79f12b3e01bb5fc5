package hr.zalritro.arthur.common;

/**
 * String resources for the network and messaging setup.
 */
public abstract class StringIds {
    public static int proxyRules = R.string.proxy_rules;
    public static int firebaseAppId = R.string.firebase_app_id;
    public static int firebaseApiKey = R.string.firebase_api_key;
}
