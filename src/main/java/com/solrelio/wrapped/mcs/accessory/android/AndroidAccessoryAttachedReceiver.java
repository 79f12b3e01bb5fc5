/*
 * Handles the app-specific accessory-attached broadcast for the shared listener. It confirms that
 * the accessory is really attached, records it in the listener's attached list, and, when it
 * matches a filter, either starts a permission request or reports the attach. All of this runs
 * under the listener's monitor, the same lock that the detach and permission receivers take.
 */
package com.solrelio.wrapped.mcs.accessory.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

class AndroidAccessoryAttachedReceiver extends BroadcastReceiver {
    /**
     * Set by the listener's constructor; it must be non-null before registration, since onReceive
     * synchronizes on it.
     */
    AndroidAccessoryListener listener;

    /**
     * Returns true only when the accessory equals an entry of the USB manager's current accessory
     * list; a null accessory, a missing USB service or a null list all give false.
     */
    private static boolean isAttached(Context context, UsbAccessory usbAccessory) {
        if (usbAccessory == null) {
            return false;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return false;
        }
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        if (accessories != null) {
            for (UsbAccessory attached : accessories) {
                if (usbAccessory.equals(attached)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (listener) {
            String action = intent.getAction();
            if ("com.solrelio.weblink.ACTION_USB_ACCESSORY_ATTACHED".equals(action)) {
                UsbAccessory usbAccessory = (UsbAccessory)intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (!isAttached(context, usbAccessory)) {
                    MCSLogger.logInfo("AndroidAccessoryListener", "Attached accessory not present: " + usbAccessory);
                    return;
                }
                AndroidAccessoryPeerDevice device = listener.toPeerDevice(usbAccessory);
                
                if (!listener.attachedDevices.contains(device)) {
                    listener.attachedDevices.add(device);
                }
                
                if (listener.matchesAnyFilter(device)) {
                    MCSLogger.logInfo("AndroidAccessoryListener", "Attached accessory matched: " + usbAccessory);

                    // Permission is requested only when it is neither held nor already pending;
                    // otherwise, including while a request is pending, the attach is reported
                    // right away.
                    if (!listener.hasPermission(usbAccessory) && !listener.isPermissionPending(usbAccessory)) {
                        listener.requestPermission(usbAccessory);
                    }
                    else {
                        listener.notifyAttached(device);
                    }
                }
                else {
                    MCSLogger.logInfo("AndroidAccessoryListener", "Attached accessory NOT matched: " + usbAccessory);
                }
            }
        }
      }
}
