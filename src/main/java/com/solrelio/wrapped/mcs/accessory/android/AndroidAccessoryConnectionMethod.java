/*
 * Exposes USB accessories as peer devices to the connection manager. scan stores the scanning
 * callback and starts the accessory listener, which then calls back onAccessoryAttached,
 * onAccessoryDetached and onPermissionGranted; those keep devices2 current and forward
 * onDeviceFound or onDeviceLost. connect2 maps a PeerDevice back to an attached UsbAccessory by
 * its label and opens an AndroidAccessoryLayer on it. The scanning callback and devices2 are
 * shared with the listener's notification threads and guarded by this object's monitor.
 */
package com.solrelio.wrapped.mcs.accessory.android;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.solrelio.wrapped.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.wrapped.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.wrapped.mcs.connectionmanager.PeerDevice;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.logger.android.EventLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AndroidAccessoryConnectionMethod extends ConnectionMethod implements
        AndroidAccessoryListener.IAndroidAccessoryNotification {

    private UsbManager usbManager;
    /**
     * Accessories reported as attached or granted, kept without duplicates as judged by
     * AndroidAccessoryPeerDevice.equals.
     */
    private List devices2 = new ArrayList();
    private AndroidAccessoryListener accessoryListener;

    IDeviceScanningNotification scanningNotification;

    public AndroidAccessoryConnectionMethod(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        accessoryListener = new AndroidAccessoryListener(context, usbManager);
    }

    /**
     * The label has the form manufacturer,model,version, for example "a,b,1"; findAccessory
     * rebuilds the same string from each attached UsbAccessory, so the two formats must stay in
     * step. The address is the model alone and the id is the type name "AOA".
     */
    private PeerDevice toPeerDevice(AndroidAccessoryPeerDevice aoaPeerDevice) {
        PeerDevice peerDevice = new PeerDevice();
        peerDevice.setAddress(aoaPeerDevice.getModel());
        peerDevice.setLabel(String.format(Locale.US, "%s,%s,%s",
                aoaPeerDevice.getManufacturer(),
                aoaPeerDevice.getModel(),
                aoaPeerDevice.getVersion()));
        peerDevice.setId(getTypeName());
        return peerDevice;
    }

    /**
     * Returns the first attached accessory whose manufacturer,model,version string equals the
     * peer's label, so two accessories with the same three values cannot be told apart; null when
     * none matches or there is no USB manager.
     */
    private UsbAccessory findAccessory(PeerDevice peerDevice) {
        synchronized(this) {
            // the list is null when no accessory is attached
            UsbAccessory[] accessories = usbManager != null ? usbManager.getAccessoryList() : null;
            if (accessories != null) {
                for (UsbAccessory usbAccessory : accessories) {
                    String label = String.format(Locale.US, "%s,%s,%s",
                            usbAccessory.getManufacturer(),
                            usbAccessory.getModel(),
                            usbAccessory.getVersion());

                    if (peerDevice.getLabel().compareTo(label) == 0) {
                        return usbAccessory;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Returns an open layer with debug logging off, or null when there is no USB manager or
     * opening fails.
     */
    private AndroidAccessoryLayer openAccessory(UsbAccessory usbAccessory) {
        if (usbManager != null) {
            AndroidAccessoryLayer connection = new AndroidAccessoryLayer(
                    usbManager);
            if (connection.open(usbAccessory)) {
                connection.setDebugLogging(false);

                return connection;
            } else {
                MCSLogger.logInfo("AndroidAccessoryConnectionMethod",
                        "openAccessory failed!");
            }
        } else {
            MCSLogger.logInfo("AndroidAccessoryConnectionMethod",
                    "openAccessory failed - null usb manager ");
        }

        return null;
    }

    @Override
    protected boolean connectInternal(PeerDevice peerDevice) {
        return removeConnectionByDevice(peerDevice);
    }

    @Override
    public void onAccessoryDetached(final AndroidAccessoryPeerDevice aoaPeerDevice) {
        IDeviceScanningNotification scanningNotification;

        // The callback is copied under the lock and called outside it, so a slow or re-entrant
        // callback does not run while this monitor is held.
        synchronized(this) {
            scanningNotification = this.scanningNotification;
            devices2.remove(aoaPeerDevice);
        }

        if (scanningNotification != null) {
            scanningNotification.onDeviceLost(toPeerDevice(aoaPeerDevice));
        }
    }

    @Override
    public void onAccessoryAttached(final AndroidAccessoryPeerDevice aoaPeerDevice) {
        IDeviceScanningNotification scanningNotification;
        synchronized(this) {
            scanningNotification = this.scanningNotification;

            // An accessory already in the list is not added twice, but onDeviceFound is still
            // raised for every attach event.
            if (!devices2.contains(aoaPeerDevice)) {
                MCSLogger.logInfo("AndroidAccessoryConnectionMethod",
                        "Device added : " + aoaPeerDevice.toString());

                devices2.add(aoaPeerDevice);
            }
        }

        if (scanningNotification != null) {
            scanningNotification.onDeviceFound(toPeerDevice(aoaPeerDevice));
        }
    }

    @Override
    public void onPermissionGranted(AndroidAccessoryPeerDevice aoaPeerDevice) {
        IDeviceScanningNotification scanningNotification;
        synchronized(this) {
            scanningNotification = this.scanningNotification;

            if (!devices2.contains(aoaPeerDevice)) {
                devices2.add(aoaPeerDevice);
            }
        }

        if (scanningNotification != null) {
            scanningNotification.onDeviceFound(toPeerDevice(aoaPeerDevice));
        }
    }

    @Override
    public String getTypeName() {
        return "AOA";
    }

    @Override
    public boolean scan(IDeviceScanningNotification scanNotification,
                        boolean clearFirst) {
        // A null callback returns false without touching any state. When the listener is already
        // registered, startListening returns false, so a repeated scan replaces the stored
        // callback yet reports false.
        if (scanNotification != null) {
            synchronized(this) {
                scanningNotification = scanNotification;
            }

            if (accessoryListener.startListening()) {
                accessoryListener.setNotificationListener(this);
                EventLogger.logRaise(EventLogger.EWLLogEvents.WL_CONNECTION_AOA_LISTENING);
                scanNotification.onScanStarted(getTypeName());
                return true;
            } else {
                EventLogger.logFall(EventLogger.EWLLogEvents.WL_CONNECTION_AOA_LISTENING);
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean connect2(PeerDevice peerDevice) {
        UsbAccessory accessory = this.findAccessory(peerDevice);

        // openAccessory's null result on failure is passed on to addConnection2 as is.
        if (accessory != null) {
            return this.addConnection2(peerDevice,
                    this.openAccessory(accessory));
        }

        return false;
    }
}
