/*
 * Android service that takes API requests delivered as intents, passes recognised ones to
 * ApiRouter, and then either brings the app's main activity to the front or keeps the app running
 * in the background. On API 26+ it enters the foreground with a default notification before
 * handling the request, and several branches later leave that state. Flags in the "gmaps" string
 * extra decide how notifications are handled afterwards.
 */
package hr.zalritro.arthur.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.inapp.BillingManager;
import hr.zalritro.arthur.common.ApiRouter;
import hr.zalritro.arthur.common.utils.NotificationController;

import notification.NotificationFactory;

public class APIService extends Service {


	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT >= 26) {

			// A service started in the foreground on API 26+ must call startForeground promptly,
			// so this happens before any request handling.
			startForeground(43, NotificationFactory.createDefaultNotification());
		}
		handleRequest(intent);

		return START_NOT_STICKY;
	}


	private boolean hasRemoveNotifications(Intent intent) {
		String gmaps = intent.getStringExtra("gmaps");
		// A plain substring test for the quoted key, so the key anywhere in the text matches; a
		// missing extra gives false.
		return gmaps != null && gmaps.contains("\"remove_notifications\"");
	}

	private boolean hasRequestNotifications(Intent intent) {
		String gmaps = intent.getStringExtra("gmaps");
		return gmaps != null && gmaps.contains("\"request_notifications\"");
	}

	void handleRequest(Intent intent) {
		if (intent == null) {
			return;
		}
		String data = intent.getDataString();
		// The intent is dropped after logging, before the router sees it.
		if (ApiRouter.getInstance().isUnknownUri(data)) {
			DiagnosticLog.warn(this, "Unknown URI: " + data);
			return;
		}
		DiagnosticLog.info(this, "Handling API request");
		ApiRouter.getInstance().handleIntent(intent);

		boolean bringToForeground = intent.getBooleanExtra("bring_to_foreground", false);

		if (bringToForeground) {
			DiagnosticLog.info(this, "   bringing app to front");
			if (!AppClass.getInstance().isRunning()) {
				App.startMainActivity(this);
			}
			// On API 26+ this path leaves the foreground state before returning.
			if (Build.VERSION.SDK_INT >= 26) {
				stopForeground(true);
			}
			return;
		}

		DiagnosticLog.info(this, " in background");

		if (!AppClass.getInstance().isStarted()) {

			// If start() returns false, the main activity is launched instead and the notification
			// steps below are skipped.
			if (!AppClass.getInstance().start()) {
				DiagnosticLog.info(this, " application was not active - starting in foreground");
				App.startMainActivity(this);
				if (Build.VERSION.SDK_INT >= 26) {
					stopForeground(true);
				}
				return;
			} else {
				DiagnosticLog.info(this, " application was not active - starting in background");
				BillingManager.create();
				FrameScheduler.getInstance().scheduleNextFrame(0);
			}
		}
		if (Build.VERSION.SDK_INT >= 26) {
			// The remove_notifications flag drops the foreground state at once, but the
			// notification steps below still run.
			if (hasRemoveNotifications(intent)) {
				stopForeground(true);
			}
		}
		if (hasRequestNotifications(intent)) {
			// On this branch nothing here leaves the foreground state.
			NotificationController.requestNotifications();

		} else {
			// leave the foreground state once the notification update has finished
			NotificationController.update(() -> {
				if (Build.VERSION.SDK_INT >= 26) {
					stopForeground(true);
				}
			});
		}

	}

}
