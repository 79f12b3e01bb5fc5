/*
 * Delivers API responses and sends API requests. sendResponse passes pid 0 to responseListener,
 * which parses the text as JSON and completes the pending ApiResponse found by its "request_id";
 * any other pid goes to APIMessengerService. The listener's send queues the request JSON for
 * NavigationApi.baseUrl through FrameScheduler and returns the registered response.
 */
package hr.zalritro.arthur.common;

import hr.zalritro.arthur.common.services.APIMessengerService;

import app.navigation.ApiConnection;
import app.navigation.ApiResponse;
import app.navigation.NavigationApi;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequestHandler {
    static void sendResponse(int pid, String response) {
        DiagnosticLog.debug("sending API response");

        if (pid == 0) {
            responseListener.setUrl(response);

        } else {
            APIMessengerService.sendRemoteResponse(pid, response);
        }
    }

    public static final ApiConnection responseListener = new ApiConnection() {
        @Override
        public void open() {}

        @Override
        public void setUrl(String url) {
            try {
                JSONObject response = new JSONObject(url);
                // optLong yields 0 when "request_id" is missing. If no pending response is found,
                // the response is dropped without notice, and malformed JSON is only logged.
                ApiResponse apiResponse = ApiResponse.findById(response.optLong("request_id"));
                if (apiResponse != null) {
                    apiResponse.complete(response);
                }
            } catch (JSONException ex) {
                DiagnosticLog.info(ex.getLocalizedMessage());
            }
        }

        @Override
        public ApiResponse send(boolean activityIsLive, ApiResponse apiResponse) {
            if (activityIsLive) {
                try {
                    apiResponse.getRequest().put("bring_to_foreground", true);
                } catch (JSONException ex) {
                }
            }
            FrameScheduler.enqueue(0, NavigationApi.baseUrl, apiResponse.getRequest().toString());
            return apiResponse.register();
        }
    };
}
