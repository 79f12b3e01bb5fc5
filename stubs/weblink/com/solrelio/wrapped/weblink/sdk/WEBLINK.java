// Stand-in for the WebLink SDK's entry point (not in the tree, served by no registry), with the
// member names that the app calls. Init starts what the SDK's init starts (ServiceHandler, audio,
// driver distraction). The host is played through ServiceHandler: its public service interface
// bound means a connected client, unbound a disconnected one. startPresentation/stopPresentation
// and typeText are the host's presentation mode and car keyboard.
package com.solrelio.wrapped.weblink.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.solrelio.wlmediamanager.WLAudioManager;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.logger.android.LoggerAndroid;
import com.solrelio.wrapped.weblink.sdk.driverdistraction.DriverDistractionManager;
import com.solrelio.wrapped.weblink.utils.IServiceHandlerNotification;
import com.solrelio.wrapped.weblink.utils.ServiceHandler;

import java.util.ArrayList;
import java.util.List;

public class WEBLINK implements IServiceHandlerNotification {
    public interface IConnectionListener {
        void onClientConnected();

        void onClientDisconnected();
    }

    private static WEBLINK instance;

    private final List<IConnectionListener> connectionListeners = new ArrayList<>();
    private final List<IWLBaseModeListener> modeListeners = new ArrayList<>();
    private Context context;
    private boolean connected;
    private WLDisplay presentationDisplay;
    private View keyboardView;

    public static synchronized WEBLINK M0() {
        if (instance == null) {
            instance = new WEBLINK();
        }
        return instance;
    }

    /** Init with the application and the app mode (2 = presentation). */
    public void W0(Application app, int mode) {
        context = app;
        MCSLogger.addHandler(new LoggerAndroid());
        WLAudioManager.getInstance().init(app);
        DriverDistractionManager.getInstance().register();
        ServiceHandler.getInstance().addListener(this);
    }

    /** Start: look for the host. */
    public void B1() {
        ServiceHandler.getInstance().register(context, null, "");
    }

    public void n1(Activity activity) {
    }

    public void E1(Activity activity) {
    }

    public void l1(IConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void F1(IConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void o1(IWLBaseModeListener listener) {
        modeListeners.add(listener);
    }

    public void D1(IWLBaseModeListener listener) {
        modeListeners.remove(listener);
    }

    public boolean X0() {
        return connected;
    }

    public boolean Z0() {
        return presentationDisplay != null;
    }

    /** Frame rate of the car display. */
    public int I0() {
        return presentationDisplay == null ? 60 : Math.round(presentationDisplay.getDisplay().getRefreshRate());
    }

    /** Home: the host shows its own home screen; the app leaves the car display. */
    public void D0() {
        stopPresentation();
    }

    /** Shows the car keyboard for view. */
    public void z1(View view, boolean numeric) {
        keyboardView = view;
    }

    public void T0() {
        keyboardView = null;
    }

    @Override
    public void onServiceConnected(EServiceInterface esi) {
        if (esi == EServiceInterface.SERVICE_PUBLIC && !connected) {
            connected = true;
            for (IConnectionListener l : new ArrayList<>(connectionListeners)) l.onClientConnected();
        }
    }

    @Override
    public void onServiceDisconnected(EServiceInterface esi) {
        if (esi == EServiceInterface.SERVICE_PUBLIC && connected) {
            stopPresentation();
            connected = false;
            for (IConnectionListener l : new ArrayList<>(connectionListeners)) l.onClientDisconnected();
        }
    }

    /** Host: presentation mode on a car display. */
    public void startPresentation(Display display) {
        if (!connected) return;
        presentationDisplay = new WLDisplay(display);
        for (IWLBaseModeListener l : new ArrayList<>(modeListeners)) {
            if (l instanceof IWLPresentationModeListener)
                ((IWLPresentationModeListener) l).onPresentationModeStarted(presentationDisplay);
        }
    }

    public void stopPresentation() {
        WLDisplay display = presentationDisplay;
        if (display == null) return;
        presentationDisplay = null;
        keyboardView = null;
        for (IWLBaseModeListener l : new ArrayList<>(modeListeners)) {
            if (l instanceof IWLPresentationModeListener)
                ((IWLPresentationModeListener) l).onPresentationModeStopped(display);
        }
    }

    /** Host: text typed on the car keyboard goes to the view it was opened for. */
    public boolean typeText(String text) {
        if (!(keyboardView instanceof TextView)) return false;
        ((TextView) keyboardView).append(text);
        return true;
    }
}
