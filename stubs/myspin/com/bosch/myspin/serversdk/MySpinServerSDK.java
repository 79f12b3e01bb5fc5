// Stand-in for the mySPIN server SDK's entry class (vendor SDK, served by no registry). It holds
// what a real SDK learns from the phone-side mySPIN service about the head unit; the head unit is
// played through the "head unit side" members: a start or a test connects and disconnects it, sets
// what it offers, sends vehicle data, call states and focus keys, and answers audio focus requests.
// While connected, the display that requestMySpinDisplay names is a virtual display.
package com.bosch.myspin.serversdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.view.Window;

import com.bosch.myspin.serversdk.audiomanagement.AudioRequestResult;
import com.bosch.myspin.serversdk.audiomanagement.AudioStatus;
import com.bosch.myspin.serversdk.audiomanagement.AudioType;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlListener;
import com.bosch.myspin.serversdk.vehicledata.MySpinVehicleData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MySpinServerSDK {
    public interface ConnectionStateListener {
        void onConnectionStateChanged(boolean connected);
    }

    private static final String DISPLAY_NAME = "mySPIN";
    private static MySpinServerSDK instance;

    // head unit side: what the connected head unit offers
    public volatile boolean twoWheeler, focusControl, audioHandling, phoneCall, positionInformation;

    private volatile boolean connected;
    private Application application;
    private String displayName;
    private VirtualDisplay display;
    private Window presentationWindow;
    private volatile AudioType audioFocus;
    private final CopyOnWriteArrayList<ConnectionStateListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AudioFocusListener> audioFocusListeners = new CopyOnWriteArrayList<>();
    private final Map<VehicleDataListener, List<Long>> vehicleDataListeners = new ConcurrentHashMap<>();
    private final Map<Long, Object> vehicleData = new ConcurrentHashMap<>();
    private PhoneCallStateListener phoneCallStateListener;
    private MySpinFocusControlListener focusControlListener;

    public static String buildSdkVersionNumber() {
        return "stand-in";
    }

    public static synchronized MySpinServerSDK sharedInstance() {
        if (instance == null)
            instance = new MySpinServerSDK();
        return instance;
    }

    private void checkConnected() throws MySpinException {
        if (!connected)
            throw new MySpinException("mySPIN is not connected");
    }

    public void registerApplication(Application app) {
        application = app;
    }

    public void registerConnectionStateListener(ConnectionStateListener listener) {
        connectionListeners.addIfAbsent(listener);
    }

    public String requestMySpinDisplay(Class<? extends Activity> activityClass) {
        displayName = DISPLAY_NAME;
        return displayName;
    }

    public void registerDialog(Dialog dialog) {
    }

    public void onPresentationStarted(Window window, Activity activity) {
        presentationWindow = window;
    }

    public void onPresentationStopped(Window window) {
        if (presentationWindow == window)
            presentationWindow = null;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isTwoWheeler() throws MySpinException {
        checkConnected();
        return twoWheeler;
    }

    public boolean requiresFocusControl() throws MySpinException {
        checkConnected();
        return focusControl;
    }

    public boolean hasAudioHandlingCapability() throws MySpinException {
        checkConnected();
        return audioHandling;
    }

    public boolean hasPhoneCallCapability() throws MySpinException {
        checkConnected();
        return phoneCall;
    }

    public boolean hasPositionInformationCapability() throws MySpinException {
        checkConnected();
        return positionInformation;
    }

    public boolean initiatePhoneCall(String name, String number) throws MySpinException {
        checkConnected();
        return phoneCall;
    }

    public void setFocusControlListener(MySpinFocusControlListener listener) throws MySpinException {
        checkConnected();
        focusControlListener = listener;
    }

    public void removeFocusControlListener() {
        focusControlListener = null;
    }

    public void registerForPhoneCallStateEvents(PhoneCallStateListener listener) throws MySpinException {
        checkConnected();
        phoneCallStateListener = listener;
    }

    public void unregisterForPhoneCallStateEvents() {
        phoneCallStateListener = null;
    }

    public void registerVehicleDataListenerForKey(VehicleDataListener listener, long key) throws MySpinException {
        checkConnected();
        vehicleDataListeners.computeIfAbsent(listener, l -> new CopyOnWriteArrayList<>()).add(key);
    }

    public void unregisterVehicleDataListener(VehicleDataListener listener) {
        vehicleDataListeners.remove(listener);
    }

    public boolean canAccessVehicleData(long key) throws MySpinException {
        checkConnected();
        return vehicleData.containsKey(key);
    }

    public MySpinVehicleData getVehicleData(long key) throws MySpinException {
        checkConnected();
        return new MySpinVehicleData(key, vehicleData.get(key));
    }

    public void addAudioFocusListener(AudioFocusListener listener) throws MySpinException {
        checkConnected();
        audioFocusListeners.addIfAbsent(listener);
    }

    public void removeAudioFocusListener(AudioFocusListener listener) {
        audioFocusListeners.remove(listener);
    }

    public void requestAudioFocus(AudioType type) throws MySpinException {
        checkConnected();
        audioFocus = type;
    }

    public void releaseAudioFocus(AudioType type) throws MySpinException {
        checkConnected();
        if (audioFocus == type)
            audioFocus = null;
    }

    // head unit side

    /** Connects or disconnects the head unit: its display comes or goes, then the listeners hear it. */
    public void setConnected(boolean connected) {
        this.connected = connected;
        if (connected && display == null && displayName != null && application != null) {
            display = application.getSystemService(DisplayManager.class).createVirtualDisplay(displayName,
                    800, 480, 160, null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        } else if (!connected && display != null) {
            display.release();
            display = null;
        }
        if (!connected)
            vehicleData.clear();
        for (ConnectionStateListener listener : connectionListeners)
            listener.onConnectionStateChanged(connected);
    }

    /** Keeps the value as the key's current one and hands it to the listeners of that key. */
    public void sendVehicleData(long key, Object value) {
        vehicleData.put(key, value);
        for (Map.Entry<VehicleDataListener, List<Long>> entry : vehicleDataListeners.entrySet()) {
            if (entry.getValue().contains(key))
                entry.getKey().onVehicleDataUpdate(key, new MySpinVehicleData(key, value));
        }
    }

    public void sendPhoneCallState(int callState) {
        PhoneCallStateListener listener = phoneCallStateListener;
        if (listener != null)
            listener.onPhoneCallStateChanged(callState);
    }

    public void sendFocusControlEvent(int action, int keyCode) {
        MySpinFocusControlListener listener = focusControlListener;
        if (listener != null)
            listener.onFocusControlEvent(new MySpinFocusControlEvent(action, keyCode));
    }

    /** Answers the pending audio focus request; focus stays asked for until it is released. */
    public void answerAudioFocus(AudioStatus status, AudioRequestResult result) {
        AudioType type = audioFocus;
        if (type == null)
            return;
        for (AudioFocusListener listener : audioFocusListeners)
            listener.onAudioFocusChanged(type, status, result);
    }

    /** The audio focus asked for and not given back yet, or null. */
    public AudioType audioFocus() {
        return audioFocus;
    }

    /** The window that is shown on the head unit's display, or null. */
    public Window presentationWindow() {
        return presentationWindow;
    }
}
