// Stand-in for androidx.car.app.CarAppService (Car App Library, not on Maven Central). No car host
// binds here: openSession is how a start or a test opens a session as the host would.
package androidx.car.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.car.app.validation.HostValidator;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

public abstract class CarAppService extends Service {
    static final List<Session> OPEN_SESSIONS = new ArrayList<>();

    public abstract HostValidator createHostValidator();

    public abstract Session onCreateSession(SessionInfo sessionInfo);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The host connects a display: the session is created, shows its first screen and resumes. */
    public Session openSession(SessionInfo sessionInfo, Intent intent) {
        Session session = onCreateSession(sessionInfo);
        session.mDisplayType = sessionInfo.getDisplayType();
        session.getCarContext().attach(this);
        OPEN_SESSIONS.add(session);
        session.create(intent);
        return session;
    }

    /** The host sends the app to the background (CREATED) or brings it forward (RESUMED). */
    public void moveSession(Session session, Lifecycle.State state) {
        session.moveTo(state);
    }
}
