// Stand-in for the Pioneer head-unit kit (AAM2, vendor SDK, not served). The app's side is the
// p* calls. The kit asks for the app's certificate and refuses it (no key is made for it), and
// the unit starts advanced app mode only for a certified app: a unit connecting
// (startAdvancedAppMode) starts nothing, and no drive state or location is sent.
package jp.selvedex.ce.aam2.AAM2Kit_Lib;

import android.app.Application;

import jp.selvedex.mbg.pioneerkit.IExtLocationListener;
import jp.selvedex.mbg.pioneerkit.IExtRequiredListener;

public class PioneerKitWrapper {

    public static boolean pStartPioneerKit(Application app, IExtRequiredListener listener) {
        listener.onRequireCertification();
        listener.onCertifiedResult(false);
        return true;
    }

    public static void pStopPioneerKit(Application app, IExtRequiredListener listener) {
    }

    public static void pSetSoundCategory(int category) {
    }

    /** The listener is taken; fixes come only in advanced app mode. */
    public static boolean pRegisterLocationListener(IExtLocationListener listener) {
        return true;
    }

    public static void pUnregisterLocationListener(IExtLocationListener listener) {
    }

    /** No drive state reaches an uncertified app: the car counts as stopped. */
    public static boolean pIsDriveStopping() {
        return true;
    }

    public static boolean pIsAdvancedAppMode() {
        return false;
    }

    // The unit's side.

    /**
     * The unit connects (locationDevice 0: it has no GPS) and would start the app on its screen,
     * but only a certified app, and this kit certifies none.
     */
    public static void startAdvancedAppMode(int locationDevice) {
    }
}
