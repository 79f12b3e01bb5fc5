/*
 * Started service that runs a JSON API request delivered by intent and rebroadcasts the answer.
 * onStartCommand goes foreground on Android O and later, then handleApiBroadcast starts the
 * application in the background if needed. It parses the "gmaps" extra into an ApiResponse and
 * passes it to the request handler. Replies come back through broadcastResponse, which sends them
 * to receivers as intents.
 */
package hr.zalritro.arthur.common.apicompat;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.navigation.ApiResponse;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.ApiRequestHandler;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.inapp.BillingManager;

import notification.NotificationFactory;

import org.json.JSONException;
import org.json.JSONObject;

import util.BackgroundExecutor;

public class APIBroadcastServiceCompat extends Service {

	/**
	 * Builds the outgoing intent: the action depends on the status, "gmid" carries an id and
	 * "gmaps" carries a JSON string.
	 */
	private void broadcastResponse(ApiResponse response) {
		// status 1 marks a notification rather than a request response
		boolean isNotification = response.getStatus() == 1;
		Intent i = new Intent(isNotification ? "hr.zalritro.arthur.api_notify" : "hr.zalritro.arthur.api_response");
		if (isNotification) {
			try {
				JSONObject jsonNotification = response.getResponse().getJSONObject("result");
				JSONObject jsonData = jsonNotification.getJSONObject("data");
				int type = jsonNotification.getInt("notification_type");
				// For notification type 128 with a "changes" array, only that array is sent;
				// otherwise the whole data object is sent.
				String data = type == 128 && jsonData.has("changes") ? jsonData.getJSONArray("changes").toString() : jsonData.toString();
				i.putExtra("gmid", (long) type);
				i.putExtra("gmaps", data);
			} catch (JSONException e) {
				DiagnosticLog.info(this, "Sending notification to old client failed", e);
				// A malformed notification broadcasts nothing.
				return;
			}
		} else {
			// Absolute value, so a request id of -7 reaches receivers as 7.
			i.putExtra("gmid", Math.abs(response.getRequestId()));
			i.putExtra("gmaps", response.getResponse().toString());
		}
		DiagnosticLog.debug(this, "Broadcasting response id = " + response.getRequestId());
		AppClass.getInstance().sendToReceivers(i);
	}

	void handleApiBroadcast(Intent intent) {
		if (intent == null) {
			return;
		}
		DiagnosticLog.debug(this, "Handling API broadcast request");

		boolean shouldStartForeground = intent.getBooleanExtra("bring_to_foreground", false);
		// The activity is launched only when the caller asked for foreground and the app is not
		// already running.
		if (shouldStartForeground && !AppClass.getInstance().isRunning()) {
			App.startMainActivity(this);
		}
		if (!AppClass.getInstance().isStarted()) {

			// If start() fails, the main activity is launched and this request is dropped, not
			// queued.
			if (!AppClass.getInstance().start()) {
				DiagnosticLog.debug(this, " application was not active - starting in foreground");
				App.startMainActivity(this);
				return;
			}
			DiagnosticLog.debug(this, " application was not active - starting in background");
			// After a background start, billing is created and a frame is scheduled with zero
			// delay.
			BillingManager.create();
			FrameScheduler.getInstance().scheduleNextFrame(0);
		}
		String query = intent.getStringExtra("gmaps");

		// Keyed by the class hash; onDestroy unregisters the same key.
		BackgroundExecutor.register(APIBroadcastServiceCompat.class.hashCode());
		try {
			ApiResponse apiResponse = ApiResponse.parse(query);
			// The listener must be set before sending so the reply is routed to broadcastResponse.
			apiResponse.setListener(this::broadcastResponse);
			ApiRequestHandler.responseListener.send(shouldStartForeground, apiResponse);
		} catch (JSONException e) {
			DiagnosticLog.info(this, "Wrong JSON", e);
		}
	}

	@Override
	public void onDestroy() {
		BackgroundExecutor.unregister(APIBroadcastServiceCompat.class.hashCode());
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = NotificationFactory.createDefaultNotification();
			// On Android O and later, startForeground must run before the request is handled.
			startForeground(43, notification);
		}
		handleApiBroadcast(intent);
		// The service is not recreated with a null intent after being killed.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service works only through start intents.
		return null;
	}
}
