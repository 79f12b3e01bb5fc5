package hr.zalritro.arthur.common;

import android.content.Intent;
import android.net.Uri;

import app.navigation.ApiResponse;

import org.json.JSONException;

/**
 * Routes the API intents that other apps start APIService with: a URI of the app's own scheme
 * with host "api", and the request in the extra "gmaps".
 */
public final class ApiRouter {
    private static final ApiRouter instance = new ApiRouter();

    public static ApiRouter getInstance() {
        return instance;
    }

    public boolean isUnknownUri(String data) {
        if (data == null) return true;
        Uri uri = Uri.parse(data);
        AppClass app = AppClass.getInstance();
        boolean ownScheme = app.getBrand().equals(uri.getScheme())
                || (app.hasCustomTitle() && app.getTitle().equals(uri.getScheme()));
        return !ownScheme || !"api".equals(uri.getHost());
    }

    /**
     * The request goes to the engine with its id negated, as ApiResponse.parse keeps the ids of
     * other apps apart from this app's own; without "gmaps" the URI is handled as a deep link.
     */
    public void handleIntent(Intent intent) {
        String request = intent.getStringExtra("gmaps");
        if (request == null) {
            UriHandlingActivity.handleIntent(intent);
            return;
        }
        try {
            ApiRequestHandler.responseListener.send(false, ApiResponse.parse(request));
        } catch (JSONException e) {
            DiagnosticLog.info("Wrong JSON", e);
        }
    }
}
