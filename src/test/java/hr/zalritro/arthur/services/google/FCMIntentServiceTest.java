package hr.zalritro.arthur.services.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FcmBroadcastProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.StartTest;

/**
 * Messaging runs on the served Firebase library. The test plays Google Play services: it answers
 * the library's requests (tokens, topic subscriptions) and delivers messages as broadcasts; and it
 * plays the system, binding the messaging service that the manifest declares when the library asks.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMIntentServiceTest {
    private static final String TOKEN = "token-from-play-services";
    private final List<Bundle> requests = new CopyOnWriteArrayList<>();
    private Application app;
    private App activity;

    @Before
    public void configure() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("google_app_id", "1:1234567890:android:0123456789abcdef");
        meta.putString("google_api_key", "AIzaSyTestKeyTestKeyTestKeyTestKey12345");
        activity = StartTest.start();
        EngineTrace.clear();
    }

    /** As for a new process: no FirebaseApp, and no binding to the messaging service. */
    @After
    public void endProcess() {
        for (FirebaseApp firebase : FirebaseApp.getApps(app))
            firebase.delete();
        FcmBroadcastProcessor.reset();
    }

    /**
     * The default FirebaseApp, as a google-services file would set it up. The library keeps a
     * process's tokens by sender, so each test that gets a token has its own sender.
     */
    private void configureFirebase(String sender) {
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:" + sender + ":android:0123456789abcdef")
                .setApiKey("AIzaSyTestKeyTestKeyTestKeyTestKey12345")
                .setProjectId("arthur-test").setGcmSenderId(sender).build());
    }

    /** Play services: installed, and its registration service answers each request with TOKEN. */
    private void playServicesAnswer() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 12451000;
        gms.requestedPermissions = new String[]{"com.google.android.c2dm.permission.SEND"};
        gms.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(gms);
        Messenger registration = new Messenger(new Handler(Looper.getMainLooper(), request -> {
            Message reply = Message.obtain();
            reply.arg1 = request.arg1;
            Bundle answer = new Bundle();
            answer.putString("registration_id", TOKEN);
            reply.getData().putBundle("data", answer);
            try {
                request.replyTo.send(reply);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
            requests.add(request.getData().getBundle("data"));
            return true;
        }));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(gms.packageName),
                new ComponentName(gms.packageName, "Registration"), registration.getBinder());
    }

    private boolean subscribedToAll() {
        return requests.stream().anyMatch(request -> "/topics/all".equals(request.getString("gcm.topic")));
    }

    /** The system: the service that the manifest declares for messaging events, bound for the library. */
    private void bindMessagingService() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(event, 0);
        assertEquals(FCMIntentService.class.getName(), service.serviceInfo.name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(event,
                new ComponentName(app, service.serviceInfo.name),
                Robolectric.buildService(FCMIntentService.class, event).create().get().onBind(event));
    }

    /** Waits for the library's threads; the main looper runs the library's binder connections. */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void registrationHandsPlayServicesTokenToTheEngine() throws Exception {
        configureFirebase("1234567890");
        playServicesAnswer();
        Callback.instance().startMessagingRegistration();

        await(this::subscribedToAll);
        assertTrue(subscribedToAll());
        assertTrue(EngineTrace.text(), EngineTrace.text().contains("setMessagingDeviceToken(0, " + TOKEN + ")"));
    }

    @Test
    public void registrationWithoutFirebaseConfigurationIsReported() throws Exception {
        Callback.instance().startMessagingRegistration();

        assertTrue(EngineTrace.text(), EngineTrace.text().contains("setMessagingDeviceToken(-3, )"));
    }

    @Test
    public void newTokenReachesTheEngine() throws Exception {
        playServicesAnswer();
        bindMessagingService();
        configureFirebase("1098765432");

        await(this::subscribedToAll);
        assertTrue(subscribedToAll());
        assertTrue(EngineTrace.text(), EngineTrace.text().contains("setMessagingDeviceToken(0, " + TOKEN + ")"));
    }

    @Test
    public void pushMessageReachesTheEngine() throws Exception {
        bindMessagingService();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "/topics/all").putExtra("message_data", "{\"show\":\"news\"}"));

        await(() -> EngineTrace.text().contains("processRequest({\"show\":\"news\"}"));
        assertTrue(EngineTrace.text(), EngineTrace.text().contains("processRequest({\"show\":\"news\"}"));
    }

    @Test
    public void messagingIntentReachesTheEngine() throws Exception {
        Callback.instance().startMessagingRegistration();
        activity.onNewIntent(new Intent().putExtra("message_data", "{\"open\":\"route\"}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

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
