package hr.zalritro.plugins.android_auto;

import static hr.zalritro.plugins.android_auto.CarHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.notification.CarAppExtender;
import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsHandlerTest {
    @After
    public void close() {
        // @After runs even when an assertion fails, so closeAll is reached after every test in
        // this class.
        closeAll();
    }

    @Test
    public void adviceInTheBackgroundNotifiesAndATapBringsTheAppBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Session session = open(SessionInfo.DISPLAY_TYPE_MAIN);
        // The trace length is taken after open, so the substring check below only sees what is
        // written once the session goes to the background.
        int mark = trace().length();
        service.moveSession(session, Lifecycle.State.CREATED);
        assertTrue(trace().substring(mark).contains("carStateChanged(1, 0)"));

        push("android_auto_svc", 1, ROUTE);
        push("android_auto_svc", 2, ADVICE);
        // The shadow returns the notification posted under this id, or null once it has been
        // cancelled, as the assertNull below expects.
        Notification notification = shadowOf(notifications).getNotification(NotificationsHandler.NOTIFICATION_ID);
        assertEquals("300 m", new CarAppExtender(notification).getContentTitle().toString());
        assertEquals("Ilica", session.getCarContext().getCarService(NavigationManager.class)
                .getTrip().getSteps().get(0).getRoad().toString());

        // onReceive is called directly with the start action, in place of a tap on the
        // notification. The assertions then expect the notification to be gone and the session to
        // be RESUMED.
        new NotificationReceiver().onReceive(app, new Intent(NotificationReceiver.ACTION_START_APP));
        assertNull(shadowOf(notifications).getNotification(NotificationsHandler.NOTIFICATION_ID));
        assertEquals(Lifecycle.State.RESUMED, session.getLifecycle().getCurrentState());
    }

    @Test
    public void stopFromTheCarEndsNavigation() throws Exception {
        Session session = open(SessionInfo.DISPLAY_TYPE_MAIN);
        session.getCarContext().getCarService(NavigationManager.class).onStopNavigation();
        // The end_navigation request gets an empty reply, and only after that is isNavigating
        // expected to be false.
        answer("end_navigation", null, "");
        assertFalse(session.getCarContext().getCarService(NavigationManager.class).isNavigating());
    }
}
