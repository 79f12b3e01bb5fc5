/*
 * A GL surface view that gives its MGLSurfaceView base a fixed flag value and a preferred pixel
 * format. It does nothing when a screen with a given ID is created or destroyed except log it
 * under the WeblinkView tag.
 */
package hr.zalritro.arthur.weblink;

import android.content.Context;
import android.util.Log;

import hr.zalritro.arthur.common.MGLSurfaceView;

public class AppGLDialogView extends MGLSurfaceView {
    private static final String TAG = "WeblinkView";
    final static int FLAGS = 131103;

    public AppGLDialogView(Context context) {
        super(context);
    }

    @Override
    public int getScreenFlags() {
        return FLAGS;
    }

    @Override
    protected void onScreenCreated(long screenID) {
        Log.d(TAG, "onScreenCreated " + Long.toString(screenID));
    }

    @Override
    protected void onScreenDestroyed(long screenID) {
        Log.d(TAG, "onScreenDestroyed " + Long.toString(screenID));
    }

    @Override
    protected int getPreferredPixelFormat() {
        return 512;
    }
}
