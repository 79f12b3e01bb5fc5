/*
 * Full-screen activity that hosts a single PioneerSurfaceView and drives its rendering from its
 * own start and stop. If the app fails to start, it shuts the app down and finishes without
 * building a view.
 */
package hr.zalritro.arthur.pioneer;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.DiagnosticLog;

public class PioneerActivity extends Activity {

    private PioneerSurfaceView mMainView;

    static PioneerActivity INSTANCE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DiagnosticLog.debug(this, "onCreate | ");
		super.onCreate(savedInstanceState);

		if (!AppClass.getInstance().start()) {
			AppClass.getInstance().shutdown();
			finish();
			return;
		}
		// Set only after a successful start and cleared in onDestroy. PioneerCarlink reads it to
		// finish this activity when the unit leaves advanced app mode.
		INSTANCE = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mMainView = new PioneerSurfaceView(this);

		ViewGroup content = new RelativeLayout(this);
		content.addView(mMainView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(content);
	}

    @Override
    public void onDestroy() {
        DiagnosticLog.debug(this, "onDestroy");
        super.onDestroy();
        INSTANCE = null;
    }

    @Override
	public void onStart() {
		DiagnosticLog.debug(this, "onStart ");
		super.onStart();
		mMainView.onResume();
	}

	@Override
	public void onStop() {
		DiagnosticLog.debug(this, "onStop");
		// Paused before super.onStop, mirroring onStart, which resumes the view after
		// super.onStart.
		mMainView.onPause();
		super.onStop();
	}
}
