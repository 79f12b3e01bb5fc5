package com.solrelio.wrapped.mcs.usbhost.android;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.solrelio.wrapped.mcs.common.IMCSConnectionAddress;
import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.wrapped.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.wrapped.mcs.connectionmanager.PeerDevice;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection method that allows for another device (phone, smart phone, tablet, all in one) to
 * connect as a host to communicate
 */
public class UsbAccessoryConnectionMethod extends ConnectionMethod implements
        UsbAccessoryManager.IUsbAccessoryNotification {

    /**
     * authorizeDevice and deauthorizeDevice compare a device's method ID against this value.
     */
    public static final String ID = "USB";
    private static final String SYSTEM_NAME = "USB";
    /**
     * Accessory identity used by the context-only constructor.
     */
    private static final String DEFAULT_AOA_MANUFACTURER = "Acme Devices Ltd.";
    private static final String DEFAULT_AOA_MODEL = "smartlinkClient";
    private static final String DEFAULT_AOA_DESCRIPTION = "SmartLink Client Application";
    private static final String DEFAULT_AOA_URL = "http://www.vendor.example";

    private static final String DEFAULT_AOA_VERSION = "1.0";

    private static final String DEFAULT_AOA_SERIAL = "0123456789"; 

    private final String m_aoaManufacturer;
    private final String m_aoaModel;
    private final String m_aoaVersion;
    private final String m_aoaDescription;
    private final String m_aoaUrl;
    private final String m_aoaSerial;

    private final Context m_context;

    private UsbAccessoryManager m_listener;

    private IMCSDataLayer m_dataLayer;

    private static final String TAG = UsbAccessoryConnectionMethod.class
            .getSimpleName();

    private int m_state = STATE_NONE;

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_LISTEN = 1; // now listening for incoming
    // connections

    @Deprecated
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing
    // connection

    @Deprecated
    public static final int STATE_CONNECTED = 3; // now connected to a remote
    // device

    private List<UsbAddress> m_availableDevices = new ArrayList<UsbAddress>();

    /**
     * The constant order must match the STATE_ ints, because setState indexes values() with them.
     */
    enum State {
        None, Listening, @Deprecated Connecting, @Deprecated Connected
    }

    /**
     * Constructs the connection method with the default accessory information
     *
     * @param context - The application's context
     */
    public UsbAccessoryConnectionMethod(Context context) {
        this(context, DEFAULT_AOA_MANUFACTURER, DEFAULT_AOA_MODEL, DEFAULT_AOA_VERSION,
                DEFAULT_AOA_DESCRIPTION, DEFAULT_AOA_URL, DEFAULT_AOA_SERIAL);
    }

    /**
     * Constructs the connection method with the given accessory information
     *
     * @param context - The application's context
     * @param aoaManufacturer - The accessory manufacturer
     * @param aoaModel - The accessory model
     * @param aoaVersion - The accessory version
     * @param aoaDescription - A description of the accessory
     * @param aoaUri - A URI for the accessory
     * @param aoaSerial - Serial number for this accessory
     */
    public UsbAccessoryConnectionMethod(Context context, String aoaManufacturer,
            String aoaModel, String aoaVersion, String aoaDescription, String aoaUri,
            String aoaSerial) {
        m_aoaManufacturer = aoaManufacturer;
        m_aoaModel = aoaModel;
        m_aoaVersion = aoaVersion;
        m_aoaDescription = aoaDescription;
        m_aoaUrl = aoaUri;
        m_aoaSerial = aoaSerial;
        m_state = STATE_NONE;
        m_context = context;


        if (m_context == null) {
            throw new RuntimeException("Context cannot be null!");
        }

        // If the manager cannot be created, m_listener stays null and start() returns false. The
        // error is logged, not rethrown.
        try {
            // UsbAccessoryManager takes the description before the version, which is not the order
            // of this constructor's parameters.
            m_listener = new UsbAccessoryManager(m_context, m_aoaManufacturer, m_aoaModel,
                    m_aoaDescription, m_aoaVersion, m_aoaUrl, m_aoaSerial);
        } catch (Throwable t) {
            MCSLogger.log(TAG,
                    "Error connecting to the UsbManager! The AOA connection will not work! See details below...");
            MCSLogger.log(TAG, t.toString());
        }
    }

    @Override
    public String getConnectionMethodID() {
        return ID;
    }

    @Override
    public PeerDevice getDeviceForAddress(IMCSConnectionAddress address) {
        return null;
    }

    /**
     * Returns the system name for determining connection names
     */
    @Override
    protected String getSystemName() {
        return SYSTEM_NAME;
    }

    /**
     * States whether or not the USB connection is available
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Obtain the connection state of USB
     */
    public synchronized int getState() {
        return m_state;
    }

    /**
     * Set the state of the connection
     *
     * @param state - The state to set the connection to
     */
    private synchronized void setState(int state) {
        // Logged unconditionally; both states must be in 0..3.
        MCSLogger.log(TAG, "setState() " + State.values()[m_state].name() + " -> "
                + State.values()[state].name());

        m_state = state;
    }

    @Override
    protected boolean authorizeDevice(PeerDevice device, String settings) {
        return device.getConnectionMethodID().equals(getConnectionMethodID());
    }

    @Override
    public boolean connectDevice(PeerDevice device) {
        UsbAddress accessory = findAccessoryForDevice(device);
        // Connects only to a known device that has permission and is already in AOA mode, the same
        // filter scanDevices applies.
        if (accessory != null && accessory.hasPermission() && accessory.isAOADevice()) {
            MCSLogger.log(TAG, "Connecting to " + device.getName());

            return connectUsb(accessory);
        } else {
            MCSLogger.log(TAG, "UsbAccessory for device " + device.getName() + " not found! ");
            return false;
        }
    }

    /**
     * Opens a USB data layer to the given device and registers the connection
     *
     * @param accessory - The USB device to connect to
     * @return true if succeeds in connecting, false otherwise
     */
    private boolean connectUsb(UsbAddress accessory) {
        if (accessory != null) {
            MCSLogger.log(TAG, "Opening connection to "
                    + accessory.getDevice().getDeviceName());

            final UsbLayer dataLayer = new UsbLayer();
            // The old layer is replaced only after the new one connects, so a failed connect
            // leaves the existing connection in place.
            if (dataLayer.connect(accessory)) {

                if (m_dataLayer != null) {
                    removeConnection(m_dataLayer);
                }

                m_dataLayer = dataLayer;

                MCSLogger.log(TAG, "USB layers attached! =" + accessory);

                addConnection(getPeerDevice(accessory), dataLayer);
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean deauthorizeDevice(PeerDevice device) {
        return device.getConnectionMethodID().equals(getConnectionMethodID());
    }

    @Override
    protected boolean disconnectDevice(PeerDevice device) {
        // Unlike onConnectionFailed, this leaves m_state unchanged.
        boolean removed = removeConnection(device);
        return removed;
    }

    protected void onConnectionFailed(UsbAddress address) {
        setState(STATE_LISTEN);
        super.onConnectFailed(getPeerDevice(address));
    }

    @Override
    protected boolean stopScan() {
        return true;
    }

    @Override
    public boolean scanDevices(IDeviceScanningNotification notification, boolean silentMode) {
        // When the notification is null or declines, false is returned and no scanning-end
        // callback is made.
        if (notification == null
                || !notification.onDeviceScanningBegin(getConnectionMethodID())) {
            return false;
        }

        List<UsbAddress> devices;

        // A snapshot is taken so the notification callbacks run outside the lock.
        synchronized (UsbAccessoryConnectionMethod.this) {
            devices = new ArrayList<UsbAddress>(m_availableDevices);
        }

        for (UsbAddress device : devices) {
            if (device.hasPermission() && device.isAOADevice()) {
                notification.onDeviceFound(getPeerDevice(device));
            }
        }

        notification.onDeviceScanningEnd(getConnectionMethodID());

        return true;
    }

    /**
     * Searches the manager's current device list, not m_availableDevices. The address to match is
     * the UsbDevice name, as set in getPeerDevice.
     */
    private UsbAddress findAccessoryForDevice(PeerDevice device) {
        synchronized (UsbAccessoryConnectionMethod.this) {
            List<UsbAddress> usbDevices = m_listener.getUSBDevices();
            for (UsbAddress accessory : usbDevices) {
                UsbDevice usbDevice = accessory.getDevice();
                String deviceName = usbDevice.getDeviceName();
                if (device.getAddress().compareTo(deviceName) == 0) {
                    return accessory;
                }
            }
        }
        return null;
    }

    /**
     * Name and address are both the USB device name; authorization reflects the current
     * permission.
     */
    private PeerDevice getPeerDevice(UsbAddress address) {
        PeerDevice device = new PeerDevice();

        UsbDevice usbDevice = address.getDevice();
        device.setName(usbDevice.getDeviceName());
        device.setAddress(usbDevice.getDeviceName());
        device.setConnMethodID(getConnectionMethodID());

        boolean authorized = address.hasPermission();
        device.setAuthorized(authorized);
        return device;
    }

    /**
     * Starts the connection for this USB Accessory - this involves scanning for
     * USB devices and starting the accessory layer
     */
    @Override
    public synchronized boolean start() {
        MCSLogger.log(TAG, "START");

        if (m_dataLayer != null) {
            MCSLogger.log(TAG, "Warning! connection method start is stopping an existing data layer!");
            m_dataLayer.closeConnection();
            m_dataLayer = null;
        }

        // The update listener and broadcast receiver are registered before scanning starts.
        // STATE_LISTEN is set only if the scan starts.
        if (m_listener != null) {
            m_listener.RegisterUsbUpdateListener(this);
            m_listener.RegisterUsbReceiver(m_context);

            if (m_listener.startServerScan()) {
                setState(STATE_LISTEN);
                return true;
            }
        }

        return false;
    }

    /**
     * Stops the connection for this USB Accessory
     */
    @Override
    public synchronized void stop() {
        MCSLogger.log(TAG, "END");
        if (m_dataLayer != null) {
            removeConnection(m_dataLayer);
        }

        // Undoes the registrations made in start().
        if (m_listener != null) {
            m_listener.stopServerScan();
            m_listener.UnregisterUsbUpdateListener(this);
            m_listener.UnregisterUsbReceiver(m_context);
        }

        setState(STATE_NONE);
    }

    /**
     * Disconnects the active data layer
     */
    @Deprecated
    public synchronized void disconnect() {
        MCSLogger.log(TAG, "disconnect()");

        if (m_dataLayer != null) {
            removeConnection(m_dataLayer);
            m_dataLayer = null;
        }
    }

    /**
     * Called when the list of USB devices changes
     */
    @Override
    public void onUsbAccessoryUpdate() {
        // removeAll leaves only devices that were available but are now gone, relying on
        // UsbAddress equality. For example, previous {A,B} and now {B,C} leaves {A}; A is
        // disconnected and the list becomes {B,C}.
        synchronized (UsbAccessoryConnectionMethod.this) {
            List<UsbAddress> usbDevices = m_listener.getUSBDevices();
            // Remove the disconnected devices from the list of available phone
            // devices
            m_availableDevices.removeAll(usbDevices);
            for (UsbAddress accessory : m_availableDevices) {
                // something to 'destroy' the connection if a USB disconnects
                disconnectDevice(getPeerDevice(accessory));
            }
            m_availableDevices.clear();
            m_availableDevices.addAll(usbDevices);

            // Request permission for devices that have none yet; devices with
            // permission that are not in AOA mode get configured.
            for (UsbAddress accessory : usbDevices) {
                // Permission is requested only once per device: skipped while a request is pending
                // or after a rejection, so the user is not prompted repeatedly.
                if (!accessory.hasPermission()
                        && !m_listener.isPermissionRequested(accessory)
                        && !m_listener.isRejected(accessory)) {
                    m_listener.requestPermission(m_context, accessory);
                } else if (accessory.hasPermission() && !accessory.isAOADevice()) {
                    m_listener.configureUsbDevice(accessory);
                }
            }
        }
    }

}
