/*
 * Reports a refreshed messaging token to the native layer through Natives.setMessagingDeviceToken.
 * With notifications enabled it subscribes to the "all" topic and passes code 0 with the token;
 * with them disabled it passes -3 and an empty string. If any step throws, it logs the exception
 * and passes -2.
 */
package hr.zalritro.arthur.common.services;

import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.Logger;

public class FCMInstanceIDService extends FirebaseInstanceIdService
{
	@Override
	public void onTokenRefresh()
	{
		try
		{
			final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
			boolean notificationEnabled = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
			if (notificationEnabled)
			{
				FirebaseMessaging.getInstance().subscribeToTopic("all");
				Natives.setMessagingDeviceToken(0, refreshedToken);
			} else
			{
				Natives.setMessagingDeviceToken(-3, "");
			}
		} catch (Exception e)
		{
			Logger.logException("FCMInstanceIDService.onTokenRefresh", e);
			Natives.setMessagingDeviceToken(-2, "");
		}
	}
}
