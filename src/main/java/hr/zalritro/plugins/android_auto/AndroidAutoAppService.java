package hr.zalritro.plugins.android_auto;

import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.validation.HostValidator;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.inapp.BillingManager;
import hr.zalritro.plugins.android_auto.cluster.ClusterAppSession;

/**
 *  Main entry point for anything auto. We have to differentiate between CLUSTER
 *  and other kinds (only main car screen currently). Everything else is the same.
 */
public class AndroidAutoAppService extends CarAppService
{
    /** Allow anything to connect in debug builds, otherwise only known car hosts. */
    @Override
    public @NonNull HostValidator createHostValidator()
    {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

    @Override
    public @NonNull Session onCreateSession(@NonNull SessionInfo sessionInfo)
    {
        if (!AppClass.getInstance().isStarted()) {
            AppClass.getInstance().start();
            BillingManager.create();
        }

        if( sessionInfo.getDisplayType() == SessionInfo.DISPLAY_TYPE_CLUSTER ) {
            // The car connects to the app over the instrument cluster.
            DiagnosticLog.debug(this, "CLUSTER session");
            return new ClusterAppSession();
        }

        // Else the app is connected to the head unit.
        return new AndroidAutoAppSession();
    }
}
