/*
 * Spinner screen that waits until a caller-supplied ReadyChecker reports ready, polling it every
 * 100 ms on the main looper. It then forwards to the passed intent or the main activity and
 * finishes. start stores the checker statically before launching, and onCreate reads it from
 * there.
 */
package hr.zalritro.arthur.common.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ProgressBar;

import hr.zalritro.arthur.common.App;

public class WaitActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface ReadyChecker {
        boolean isReady();
    }

    private Intent forwardIntent;

    /**
     * Shared by every instance; each call to start replaces it.
     */
    private static ReadyChecker readyChecker;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Reposts itself until ready; onDestroy removes any pending post.
            if (readyChecker.isReady()) {
                finishAndContinue();
            } else {
                handler.postDelayed(WaitActivity.this.pollTask, 100);
            }
        }
    };

    private void finishAndContinue() {
        if (forwardIntent != null) {
            // NEW_TASK and CLEAR_TASK make the forwarded activity the only one in a fresh task.
            forwardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(forwardIntent);
        } else {
            App.startMainActivity(this);
        }
        finish();
    }

    public static void start(Context context, Intent toForward, ReadyChecker isReady) {
        Intent i = new Intent(context, WaitActivity.class);
        i.putExtra("intent", toForward);

        if (context instanceof Service) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        readyChecker = isReady;
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Intent intent = (Intent) getIntent().getParcelableExtra("intent");
        if (intent != null) forwardIntent = intent;

        // The static checker does not survive a process restart; forward at once, and the forwarded
        // activity checks again.
        if (readyChecker == null) {
            finishAndContinue();
            return;
        }

        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminate(true);
        pb.setForegroundGravity(Gravity.CENTER);
        setContentView(pb);

        // The first check comes 100 ms after creation, not immediately.
        handler.postDelayed(pollTask, 100);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(pollTask);
        super.onDestroy();
    }
}
