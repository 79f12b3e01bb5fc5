/*
 * Forwards push payloads to the frame scheduler and reports the device's messaging token status to
 * native code. Payloads arrive two ways: as Firebase data messages and as intents carrying a
 * "message_data" extra. In both cases the string goes unchanged to FrameScheduler.enqueue.
 * registerToMessaging checks the metadata ids, initializes the Firebase app if none exists, and
 * asks for a token. Every outcome, from registerToMessaging and from onNewToken when the token
 * rotates, goes to Natives.setMessagingDeviceToken as either 0 with the token or a negative code
 * with an empty string. A 0 report is always preceded by subscribing to the "all" topic.
 */
package hr.zalritro.arthur.services.google;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.FrameScheduler;

import java.util.Map;

import metadata.MetadataReader;

public class FCMIntentService extends com.google.firebase.messaging.FirebaseMessagingService
        implements hr.zalritro.arthur.common.MessagingBridge.MessagingService
{
	private static void processIntentData(String messageData)
	{
		DiagnosticLog.debug("FCMIntentService: processing intent data | " + messageData);
		// messageData can be null here, because getStringExtra returns null when the extra holds a
		// non-String value.
		FrameScheduler.enqueue(0, messageData, null);
	}

	@Override
	public boolean isMessagingIntent(Intent intent)
	{
		return intent != null && intent.hasExtra("message_data");
	}

	@Override
	public void onIntentReceived(Intent intent)
	{
		// The intent is dereferenced without a null check, so callers must pass one that
		// isMessagingIntent has already accepted.
		String messageData = intent.getStringExtra("message_data");
		processIntentData(messageData);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		DiagnosticLog.debug("FCMIntentService: received message from " + remoteMessage.getFrom());

		Map<String, String> data = remoteMessage.getData();
		// Messages without the key are logged and otherwise dropped.
		if (data.containsKey("message_data"))
			processIntentData(data.get("message_data"));
	}

	@Override public void onNewToken(@NonNull String token) {
		// With notifications disabled the fresh token is withheld and reported as -3, the same
		// rule registerToMessaging applies.
		if (NotificationManagerCompat.from(this.getApplicationContext()).areNotificationsEnabled()) {
			FirebaseMessaging.getInstance().subscribeToTopic("all");
			Natives.setMessagingDeviceToken(0, token);
		} else {
			Natives.setMessagingDeviceToken(-3, "");
		}
	}

	@Override
	public void registerToMessaging(Context context)
	{
		DiagnosticLog.debug("FCMIntentService: registering to messaging");
		MetadataReader metadataReader = new MetadataReader();
		String gSenderId = metadataReader.getString("google_app_id");
		String gApiKey = metadataReader.getString("google_api_key");
		// -1: configuration missing, -2: registration failed, -3: no token available
		if (gSenderId.isEmpty() || gApiKey.isEmpty()) {
			Natives.setMessagingDeviceToken(-1, "");
			return;
		}

		try {
			// Initializing only when no app exists keeps a second call from creating a duplicate
			// default app.
			if (FirebaseApp.getApps(context).isEmpty()) {
				FirebaseOptions options = FirebaseOptions.fromResource(context);
				// fromResource yields null when the app's resources lack the Firebase values,
				// which is reported as -3 rather than -2.
				if (options != null) {
					FirebaseApp.initializeApp(context, options);
				} else {
					DiagnosticLog.info("FCMIntentService: failed to register - firebase configuration is missing");
					Natives.setMessagingDeviceToken(-3, "");
					return;
				}
			}

			if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
				FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(task -> {
						String token = task.isSuccessful()
									   ? task.getResult()
									   : null;
						if (token != null) {
							DiagnosticLog.debug(DiagnosticLog.format("FCMIntentService: registered to messaging | token = %s", token));
							FirebaseMessaging.getInstance().subscribeToTopic("all");
							Natives.setMessagingDeviceToken(0, token);
						} else {
							Natives.setMessagingDeviceToken(-3, "");
						}
					})
					.addOnFailureListener(e -> Natives.setMessagingDeviceToken(-3, ""));
			} else {
				Natives.setMessagingDeviceToken(-3, "");
			}
		} catch (Exception e) {
			DiagnosticLog.info("FCMIntentService: failed to register to messaging", e);
			Natives.setMessagingDeviceToken(-2, "");
		}
	}
}
