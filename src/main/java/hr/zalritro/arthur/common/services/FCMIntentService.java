/*
 * Connects the app to Firebase messaging and hands each message's "message_data" payload to
 * MessageDispatcher, wrapped in a MessageHolder.PendingMessage. registerToMessaging reports its
 * outcome to the native layer as a status code with a token. It uses the same 0, -2 and -3 codes
 * as the token-refresh service, plus -1 when no app id is configured. Payloads arrive either
 * through onMessageReceived or through an Intent passed to processIntent.
 */
package hr.zalritro.arthur.common.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hr.zalritro.arthur.common.StringIds;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.MessageHolder;
import hr.zalritro.arthur.common.MessageDispatcher;
import hr.zalritro.arthur.common.Logger;

import java.util.List;
import java.util.Map;

public class FCMIntentService extends FirebaseMessagingService
{
	public static void registerToMessaging(Context context)
	{
		String szAppId = context.getString(StringIds.firebaseAppId);
		if (szAppId == null || szAppId.length() == 0)
		{
			Natives.setMessagingDeviceToken(-1, "");
			return;
		}
		try
		{
			// Firebase is initialized by hand from the app id and API key string resources only
			// when no FirebaseApp exists yet.
			List<FirebaseApp> apps = FirebaseApp.getApps(context);
			if (apps.isEmpty())
			{
				FirebaseOptions options = new FirebaseOptions.Builder().setApiKey(context.getString(StringIds.firebaseApiKey))
				.setApplicationId(szAppId).build();
				FirebaseApp.initializeApp(context, options);
			}
			String token = FirebaseInstanceId.getInstance().getToken();
			boolean notificationEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
			// When the token is still null, nothing is reported to the native layer from this
			// call.
			if (token != null)
			{
				if (notificationEnabled)
				{
					FirebaseMessaging.getInstance().subscribeToTopic("all");
					Natives.setMessagingDeviceToken(0, token);
				} else
				{
					Natives.setMessagingDeviceToken(-3, "");
				}
			}
		} catch (Exception e)
		{
			Logger.logException("FCMIntentService.registerToMessaging", e);
			Natives.setMessagingDeviceToken(-2, "");
		}
	}

	private static void handleMessageData(String data)
	{
		Logger.log("processIntentData - processing notification");
		final MessageHolder.PendingMessage message = new MessageHolder.PendingMessage();
		message.data = data;
		MessageDispatcher.dispatch(message);
	}

	public static boolean hasMessageData(Intent intent)
	{
		return intent != null && intent.hasExtra("message_data");
	}

	/**
	 * Reads the extra without checking for it, so callers use hasMessageData first; a missing
	 * extra passes null on as the message data.
	 */
	public static void processIntent(Intent intent)
	{
		String data = intent.getStringExtra("message_data");
		handleMessageData(data);
	}

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		Logger.logTagged(this, "From: " + message.getFrom());
		Map<String, String> data = message.getData();
		// Messages whose data map lacks "message_data" are only logged and otherwise ignored.
		if (data.containsKey("message_data"))
			handleMessageData(data.get("message_data"));
	}
}
