/*
 * Car app session for the instrument cluster. On creation it registers a screen of the current
 * size with the cluster flags, installs a surface callback with those same flags, and returns the
 * navigation screen. It forwards later day/night changes to the cluster API as a display mode.
 */
package hr.zalritro.plugins.android_auto.cluster;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.AppManager;
import androidx.car.app.Screen;
import androidx.car.app.Session;

import hr.zalritro.plugins.android_auto.AndroidAutoSurfaceView;
import hr.zalritro.plugins.android_auto.Utils;

public class ClusterAppSession extends Session {
    private final static String TAG = "ClusterAppSession";

    @Override
    public void onCarConfigurationChanged(@NonNull Configuration newConfiguration) {
        super.onCarConfigurationChanged(newConfiguration);
        final var orientation = newConfiguration.uiMode;
        // 0 = unknown, 1 = day, 2 = night
        var displayMode = 0;
        // Only the night bits are tested; an undefined night mode leaves displayMode at 0.
        switch (orientation & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                displayMode = 2;
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                displayMode = 1;
                break;
        }
        // The callback only logs; the reply's content is not checked.
        Utils.clusterApi().setDisplayMode(displayMode, response -> Log.d(TAG, "display mode changed"));
    }

    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        Log.d(TAG, "onCreateScreen");

        final var carContext = getCarContext();
        final var config = getCarContext().getResources().getConfiguration();
        Log.d(TAG, "screen (" + config.screenWidthDp + " x " + config.screenHeightDp +
                ", dpi = " + config.densityDpi + ")");

        // The same flags go to AndroidAutoSurfaceView below. Sizes are in dp as the car context
        // reports them.
        Utils.createScreen(AndroidAutoSurfaceView.CLUSTER_FLAGS, config.screenWidthDp, config.screenHeightDp, config.densityDpi);

        final var appManager = carContext.getCarService(AppManager.class);
        // The surface callback uses the same flags as createScreen above.
        appManager.setSurfaceCallback(
                new AndroidAutoSurfaceView(AndroidAutoSurfaceView.CLUSTER_FLAGS));

        return new ClusterNavigateScreen(getCarContext());
    }
}
