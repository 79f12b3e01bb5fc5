/*
 * Handles broadcasts asking to bring up the car app, starting it with an explicit intent aimed at
 * AndroidAutoAppService; broadcasts with other actions are ignored.
 */
package hr.zalritro.plugins.android_auto;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.car.app.CarContext;

public class NotificationReceiver extends BroadcastReceiver {

    static final String ACTION_START_APP = "START_APP";

    private static long mLastTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        if(ACTION_START_APP.equals(intent.getAction())) {
            // Repeats within 1000 ms of the last accepted broadcast are dropped; mLastTime is
            // static, so this holds across receiver instances.
            if(System.currentTimeMillis() - mLastTime < 1000)
                return;
            mLastTime = System.currentTimeMillis();
            CarContext.startCarApp(intent, new Intent(ACTION_START_APP).
                    setComponent(new ComponentName(context, AndroidAutoAppService.class)));
        }
    }
}
