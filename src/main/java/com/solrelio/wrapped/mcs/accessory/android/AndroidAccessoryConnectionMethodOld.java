/*
 * Android Open Accessory (AOA) connection method for the connection manager.
 * AndroidAccessoryListener callbacks keep a list of attached accessories; scanDevices reports each
 * one as a PeerDevice whose address is "manufacturer,model,version", and connecting looks an
 * accessory up by that address. Connecting opens an AndroidAccessoryLayer and registers it with
 * addConnection. Only one layer is held in m_dataLayer, and each new open first removes the
 * previous one. start() resets the layer and begins listening, which re-attaches this object as
 * the listener's notification target; stop() removes the layer and detaches it again.
 */
package com.solrelio.wrapped.mcs.accessory.android;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.solrelio.wrapped.mcs.common.IMCSConnectionAddress;
import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.wrapped.mcs.connectionmanager.EConnectionResult;
import com.solrelio.wrapped.mcs.connectionmanager.IConnectionMethodNotification;
import com.solrelio.wrapped.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.wrapped.mcs.connectionmanager.PeerDevice;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The instance monitor guards m_attachedDevices, m_state and the start, stop, connect and
 * disconnect entry points.
 */
public class AndroidAccessoryConnectionMethodOld extends ConnectionMethod
        implements AndroidAccessoryListener.IAndroidAccessoryNotification {

    /**
     * Stamped on every PeerDevice this class builds, and compared against when authorizing or
     * deauthorizing.
     */
    public static final String ID = "AOA";

    /**
     * Bound to the main looper so connectDevice can run the accessory open there while the calling
     * thread waits.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private IMCSDataLayer m_dataLayer;
    private Context m_context;
    private UsbManager m_usbManager;
    private AndroidAccessoryListener m_listener;
    /**
     * Filled by the attach and permission callbacks, with no duplicates because of the contains
     * checks, and emptied by detach; read only under the instance lock.
     */
    private List<UsbAccessory> m_attachedDevices = new ArrayList<UsbAccessory>();

    private static final String SYSTEM_NAME = "AOA";
    private static final String TAG = AndroidAccessoryConnectionMethodOld.class.getSimpleName();

    private static final boolean DEBUG = true;

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0; // we're doing nothing
    /**
     * These values must equal the ordinals of the State enum, because setState indexes
     * State.values() with them to log names; for example 1 logs as Listening.
     */
    public static final int STATE_LISTEN = 1; // now listening for incoming
                                              // connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing
                                                  // connection
    public static final int STATE_CONNECTED = 3; // now connected to a remote
                                                 // device


    private int m_state = STATE_NONE;

    /**
     * Throws on a null context. If getting the UsbManager or building the listener throws, the
     * error is logged, m_usbManager is left null so openAccessory returns null, and m_listener
     * stays null if its own construction failed.
     */
    public AndroidAccessoryConnectionMethodOld(Context context) {
        m_context = context;
        if (m_context == null) {
            throw new RuntimeException("Context cannot be null!");
        }

        try {
            m_usbManager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
            m_listener = new AndroidAccessoryListener(m_context);
            m_listener.setNotification(this);
        } catch (Throwable t) {
            m_usbManager = null;
            MCSLogger.log(TAG,
                    "Error conencting to the UsbManager! The AOA connection will not work! See details below...");
            MCSLogger.log(TAG, t.toString());
        }

    }

    /**
     * Same as the one-argument constructor, but passes the accessory identification strings on to
     * the listener.
     */
    public AndroidAccessoryConnectionMethodOld(Context context, String manufacturer, String model,
            String version, String description, String uri, String serial) {
        m_context = context;
        if (m_context == null) {
            throw new RuntimeException("Context cannot be null!");
        }

        try {
            m_usbManager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
            m_listener = new AndroidAccessoryListener(m_context, manufacturer, model, version,
                    description, uri, serial);
            m_listener.setNotification(this);
        } catch (Throwable t) {
            m_usbManager = null;
            MCSLogger.log(TAG,
                    "Error conencting to the UsbManager! The AOA connection will not work! See details below...");
            MCSLogger.log(TAG, t.toString());
        }

    }

    public void addAccessoryFilter(AndroidAccessoryFilter filter) {
        m_listener.addFilter(filter);
    }

    /**
     * Accepts only devices whose connection method ID is "AOA"; deviceKey plays no part.
     */
    @Override
    protected boolean authorizeDevice(PeerDevice device, String deviceKey) {
        return device.getConnectionMethodID().equals(getConnectionMethodID());
    }

    /**
     * Returns as soon as the worker thread starts, so the lock covers only the launch. The thread
     * reports the result through addConnection with STATE_CONNECTED, or through
     * onDeviceConnectFailed with CR_Fail.
     */
    public synchronized void connect(final UsbAccessory accessory) {
        if (DEBUG) {
            MCSLogger.log(TAG, "connect(" + accessory.toString() + ")");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final AndroidAccessoryLayer dataLayer = openAccessory(accessory);
                // The old layer is removed before the new one is stored. Because m_dataLayer is
                // assigned even when the open returned null, a failed open also drops the previous
                // connection.
                if (m_dataLayer != null) {
                    removeConnection(m_dataLayer);
                }
                m_dataLayer = dataLayer;
                if (DEBUG) {
                    MCSLogger.log("AOA layers attached! =" + accessory);
                }

                if (dataLayer != null) {
                    addConnection(getPeerDevice(accessory), dataLayer);
                    setState(STATE_CONNECTED);
                } else {
                    IConnectionMethodNotification listener = getNotification();
                    if (listener != null) {
                        listener.onDeviceConnectFailed(AndroidAccessoryConnectionMethodOld.this,
                                getPeerDevice(accessory), EConnectionResult.CR_Fail);
                    }
                }
            }
        }).start();
    }

    /**
     * Looks up the accessory by its "manufacturer,model,version" address and opens it on the main
     * thread. Returns true after the posted work signals completion with an open layer, or false if
     * the open failed or the wait was interrupted.
     */
    @Override
    public boolean connectDevice(PeerDevice device) {
        // The PeerDevice address must match the accessory's "manufacturer,model,version" exactly.
        final UsbAccessory accessory = findAccessoryForDevice(device);
        if (accessory != null) {
            if (DEBUG) {
                MCSLogger.log(TAG, "Connecting to " + device.getName());
            }

            Runnable runnable = new Runnable() {
                public void run() {

                    final AndroidAccessoryLayer dataLayer = openAccessory(accessory);
                    if (m_dataLayer != null) {
                        removeConnection(m_dataLayer);
                    }
                    m_dataLayer = dataLayer;
                    if (DEBUG) {
                        MCSLogger.log("AOA layers attached! =" + accessory);
                    }

                    if (dataLayer != null) {
                        addConnection(getPeerDevice(accessory), dataLayer);
                        setState(STATE_CONNECTED);
                    }
                    // Inside the anonymous Runnable, this is the runnable itself, the same object
                    // the caller waits on below.
                    synchronized (this) {
                        this.notifyAll();
                    }
                }

            };

            // Must not be called on the main thread: the wait below needs the main looper to run
            // this runnable. It is posted under the runnable's lock, so its notify cannot come
            // before the wait.
            try {
                synchronized (runnable) {
                    m_handler.post(runnable);
                    runnable.wait();
                }
            } catch (InterruptedException e) {
                // The runnable is already posted, so it may still open and register a layer after
                // this false is returned.
                return false;
            }

            // Reads the field the runnable set: non-null only when the open succeeded.
            return m_dataLayer != null;
        } else {
            if (DEBUG) {
                MCSLogger.log(TAG, "UsbAccessory for device " + device.getName() + " not found! ");
            }
            return false;
        }
    }

    @Override
    protected boolean deauthorizeDevice(PeerDevice device) {
        return device.getConnectionMethodID().equals(getConnectionMethodID());
    }

    /**
     * Unlike disconnectDevice, this leaves m_state unchanged.
     */
    public synchronized void disconnect() {
        if (DEBUG) {
            MCSLogger.log(TAG, "disconnect()");
        }

        if (m_dataLayer != null) {
            removeConnection(m_dataLayer);
            m_dataLayer = null;
        }
    }

    /**
     * State returns to STATE_LISTEN whether or not a connection was actually removed.
     */
    @Override
    protected boolean disconnectDevice(PeerDevice device) {
        boolean removed = removeConnection(device);
        setState(STATE_LISTEN);
        return removed;
    }

    @Override
    public String getConnectionMethodID() {
        return ID;
    }

    /**
     * Address lookup is not supported here; connectDevice uses findAccessoryForDevice instead.
     */
    @Override
    public PeerDevice getDeviceForAddress(IMCSConnectionAddress address) {
        return null;
    }

    public synchronized int getState() {
        return m_state;
    }



    @Override
    protected String getSystemName() {
        return SYSTEM_NAME;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Accessories are matched by UsbAccessory equality, so a repeated attach event does not
     * duplicate the entry.
     */
    @Override
    public void onAccessoryAttached(final UsbAccessory accessory) {
        synchronized (AndroidAccessoryConnectionMethodOld.this) {
            if (!m_attachedDevices.contains(accessory)) {
                m_attachedDevices.add(accessory);
            }
            if (DEBUG) {
                MCSLogger.log(TAG, "Device attached " + accessory.getModel());
            }

        }
    }

    /**
     * The count in the log is read after the lock is released.
     */
    @Override
    public void onAccessoryDetached(UsbAccessory accessory) {
        synchronized (AndroidAccessoryConnectionMethodOld.this) {
            m_attachedDevices.remove(accessory);
        }
        if (DEBUG) {
            MCSLogger.log(TAG, "Device detached! Attached devices: " + m_attachedDevices.size());
        }

    }

    /**
     * Also records the accessory, so it can be scanned and connected even if no attach callback
     * came first.
     */
    @Override
    public void onAccessoryPermissionGranted(final UsbAccessory accessory) {
        synchronized (AndroidAccessoryConnectionMethodOld.this) {
            if (!m_attachedDevices.contains(accessory)) {
                m_attachedDevices.add(accessory);
            }
            if (DEBUG) {
                MCSLogger.log(TAG, "Device permission granted " + accessory.getModel());
            }

        }
    }

    /**
     * Goes back to listening, then reports the failure with a freshly built PeerDevice.
     */
    protected void onConnectionFailed(UsbAccessory device) {
        setState(STATE_LISTEN);
        super.onConnectFailed(getPeerDevice(device));
    }

    public void removeAccessoryFilter(AndroidAccessoryFilter filter) {
        m_listener.removeFilter(filter);
    }

    /**
     * A null notification does nothing. If onDeviceScanningBegin returns false, no devices are
     * reported, but onDeviceScanningEnd is still sent. The whole list is walked under the lock,
     * and the method returns true in every case.
     */
    @Override
    public boolean scanDevices(IDeviceScanningNotification notification, boolean silentMode) {
        if (notification != null) {
            synchronized (AndroidAccessoryConnectionMethodOld.this) {
                if (notification.onDeviceScanningBegin(getConnectionMethodID())) {
                    List<UsbAccessory> devices = m_attachedDevices;
                    for (UsbAccessory device : devices) {
                        notification.onDeviceFound(getPeerDevice(device));
                    }
                }
            }
            notification.onDeviceScanningEnd(getConnectionMethodID());
        }
        return true;
    }

    /**
     * Builds each candidate's address the same way getPeerDevice does; for example, manufacturer
     * "M", model "X" and version "2.0" give "M,X,2.0". The first match wins, and null means none
     * matched.
     */
    private UsbAccessory findAccessoryForDevice(PeerDevice device) {
        synchronized (AndroidAccessoryConnectionMethodOld.this) {
            for (UsbAccessory accessory : m_attachedDevices) {
                String deviceName = accessory.getManufacturer() + "," + accessory.getModel() + ","
                        + accessory.getVersion();

                if (device.getAddress().compareTo(deviceName) == 0) {
                    return accessory;
                }
            }
        }
        return null;
    }

    /**
     * Builds a new PeerDevice on every call: the name is the model, the settings hold the serial,
     * and authorization reflects the current USB permission. m_usbManager must be non-null here.
     */
    private PeerDevice getPeerDevice(UsbAccessory accessory) {
        PeerDevice device = new PeerDevice();
        device.setName(accessory.getModel());

        String address = accessory.getManufacturer() + "," + accessory.getModel() + ","
                + accessory.getVersion();
        device.setAddress(address);
        device.setConnMethodID(getConnectionMethodID());
        device.setSettings(accessory.getSerial());
        boolean authorized = m_usbManager.hasPermission(accessory);

        device.setAuthorized(authorized);
        return device;
    }

    /**
     * Returns null when there is no UsbManager or when open fails. Dump info is switched off only
     * on a successfully opened layer.
     */
    private AndroidAccessoryLayer openAccessory(UsbAccessory accessory) {
        if (m_usbManager != null) {
            if (DEBUG) {
                MCSLogger.log(TAG, "Opening connection to " + accessory.getModel());
            }

            final AndroidAccessoryLayer dataLayer = new AndroidAccessoryLayer(m_usbManager);
            if (dataLayer.open(accessory)) {
                dataLayer.setDumpInfo(false);
                return dataLayer;
            }
        }
        return null;
    }

    /**
     * A leftover layer is closed directly instead of through removeConnection. The notification is
     * set again because stop() cleared it.
     */
    @Override
    public synchronized boolean start() {
        if (DEBUG) {
            MCSLogger.log(TAG, "START");
        }

        if (m_dataLayer != null) {
            m_dataLayer.closeConnection();
            m_dataLayer = null;
        }

        if (m_listener.start()) {
            m_listener.setNotification(this);
            setState(STATE_LISTEN);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the active layer, stops the listener and detaches from it, then resets to STATE_NONE.
     * A later start() re-attaches the notification.
     */
    @Override
    public synchronized void stop() {
        if (DEBUG) {
            MCSLogger.log(TAG, "END");
        }
        if (m_dataLayer != null) {
            removeConnection(m_dataLayer);
            m_dataLayer = null;
        }

        if (m_listener != null) {
            m_listener.stop();
            m_listener.setNotification(null);
        }

        setState(STATE_NONE);
    }

    /**
     * Scanning only walks a stored list and finishes inside scanDevices, so there is nothing to
     * stop.
     */
    @Override
    protected boolean stopScan() {
        return true;
    }

    /**
     * Synchronized so state changes from the connect worker thread and the main-thread runnable
     * are published under the same monitor as getState.
     */
    private synchronized void setState(int state) {
        if (DEBUG) {
            MCSLogger.log(TAG, "setState() " + State.values()[m_state].name() + " -> "
                    + State.values()[state].name());
        }

        m_state = state;
    }

    /**
     * Order must match the STATE_ constants; only setState uses it, for logging names.
     */
    enum State {
        None, Listening, Connecting, Connected
    }
}
