package hr.zalritro.arthur.services.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.StartTest;

/**
 * The app is configured for Firebase as a google-services file would do it; messages arrive as
 * Firebase hands them to the app's messaging service.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMIntentServiceTest {
    private Application app;
    private App activity;

    @Before
    public void configure() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("google_app_id", "1:1234:android:abcd");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("google_api_key", "test-key");
        if (FirebaseApp.getApps(app).isEmpty())
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                    .setApplicationId("1:1234:android:abcd").setApiKey("test-key").build());
        activity = StartTest.start();
        EngineTrace.clear();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void registrationHandsTheTokenToTheEngine() throws Exception {
        Callback.instance().startMessagingRegistration();
        idle();

        assertTrue(EngineTrace.text(), EngineTrace.text().matches("(?s).*setMessagingDeviceToken\\(0, [0-9a-f-]{36}\\).*"));
    }

    @Test
    public void pushMessageReachesTheEngine() throws Exception {
        Intent event = new Intent(FirebaseMessagingService.MESSAGING_EVENT).setPackage(app.getPackageName())
                .putExtra("from", "/topics/all").putExtra("message_data", "{\"show\":\"news\"}");
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
        assertEquals(FCMIntentService.class.getName(), services.get(0).serviceInfo.name);

        Robolectric.buildService(FCMIntentService.class, event).create().startCommand(0, 1);
        idle();

        assertTrue(EngineTrace.text(), EngineTrace.text().contains("processRequest({\"show\":\"news\"}"));
    }

    @Test
    public void messagingIntentReachesTheEngine() throws Exception {
        Callback.instance().startMessagingRegistration();
        activity.onNewIntent(new Intent().putExtra("message_data", "{\"open\":\"route\"}"));
        idle();

        assertTrue(EngineTrace.text(), EngineTrace.text().contains("processRequest({\"open\":\"route\"}"));
    }

    @Test
    public void missingConfigurationIsReported() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("google_api_key");
        Callback.instance().startMessagingRegistration();

        assertTrue(EngineTrace.text().contains("setMessagingDeviceToken(-1, )"));
    }
}
