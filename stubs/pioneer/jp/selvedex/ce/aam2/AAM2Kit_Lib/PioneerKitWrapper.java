// Stand-in for the Pioneer head-unit kit (AAM2, vendor SDK, not served). The app's side is the
// p* calls; the unit's side (starting the app on the unit, drive state, the unit's GPS) is played
// by a start or a test through the calls below them. It checks no certificate: it asks for one
// and refuses it.
package jp.selvedex.ce.aam2.AAM2Kit_Lib;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.selvedex.mbg.pioneerkit.ExtDeviceSpecInfo;
import jp.selvedex.mbg.pioneerkit.ExtLocation;
import jp.selvedex.mbg.pioneerkit.IExtLocationListener;
import jp.selvedex.mbg.pioneerkit.IExtRequiredListener;

public class PioneerKitWrapper {
    private static IExtRequiredListener sListener;
    private static final List<IExtLocationListener> sLocationListeners = new CopyOnWriteArrayList<>();
    private static boolean sAdvancedAppMode;
    private static boolean sDriveStopping = true;

    public static boolean pStartPioneerKit(Application app, IExtRequiredListener listener) {
        sListener = listener;
        listener.onRequireCertification();
        listener.onCertifiedResult(false);
        return true;
    }

    public static void pStopPioneerKit(Application app, IExtRequiredListener listener) {
        if (sListener == listener)
            sListener = null;
    }

    public static void pSetSoundCategory(int category) {
    }

    public static boolean pRegisterLocationListener(IExtLocationListener listener) {
        return sAdvancedAppMode && sLocationListeners.add(listener);
    }

    public static void pUnregisterLocationListener(IExtLocationListener listener) {
        sLocationListeners.remove(listener);
    }

    public static boolean pIsDriveStopping() {
        return sDriveStopping;
    }

    public static boolean pIsAdvancedAppMode() {
        return sAdvancedAppMode;
    }

    // The unit's side.

    /** The unit starts the app on its screen; locationDevice 0: the unit has no GPS. */
    public static void startAdvancedAppMode(int locationDevice) {
        sAdvancedAppMode = true;
        if (sListener != null)
            sListener.onStartAdvancedAppMode(new ExtDeviceSpecInfo(locationDevice));
    }

    public static void stopAdvancedAppMode() {
        sAdvancedAppMode = false;
        if (sListener != null)
            sListener.onStopAdvancedAppMode();
        sLocationListeners.clear();
    }

    public static void setDriveStopping(boolean stopping) {
        boolean changed = sDriveStopping != stopping;
        sDriveStopping = stopping;
        if (changed && sAdvancedAppMode && sListener != null)
            sListener.onReceiveDriveStopping(stopping);
    }

    /** A fix from the unit's GPS. */
    public static void sendLocation(ExtLocation location) {
        for (IExtLocationListener listener : sLocationListeners)
            listener.onReceiveLocation(location);
    }
}
