/*
 * Contract for one car-integration link. CarLinks sends per-link queries to the current link and
 * lifecycle calls to every loaded one, and it loads implementations through a public no-argument
 * constructor.
 */
package hr.zalritro.arthur.common.carlink;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import hr.zalritro.arthur.common.plugins.IPlugin;

public interface ICarLink extends IPlugin {
    boolean call(String number);

    boolean canCall();

    int dpi(View v);

    String getProperty(String key);

    String getVehicleID();

    boolean inCall();

    boolean isConnected();

    /**
     * Returning 0 makes CarLinks fall back to the Natives orientation.
     */
    int lockedOrientation();

    int mainScreenFlags();

    int mapKey(int code, KeyEvent ev);

    void onSplashFinished(Activity activity);

    boolean playFile(String filePath);

    boolean playToFile();

    void registerDialog(Dialog dialog);

    void showHomeScreen();

    /**
     * Returning false makes CarLinks show its own notification.
     */
    boolean showNotification(boolean val);
}
