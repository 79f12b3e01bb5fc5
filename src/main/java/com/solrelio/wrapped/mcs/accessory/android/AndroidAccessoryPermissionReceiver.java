/*
 * Handles the permission-result broadcast under the listener's monitor. For a non-null accessory
 * it first clears the pending entry, so a later attach can request again. It then reports a grant
 * only when the intent says granted and the USB manager confirms the permission; any other outcome
 * adds the device to the listener's denied list.
 */
package com.solrelio.wrapped.mcs.accessory.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

class AndroidAccessoryPermissionReceiver extends BroadcastReceiver {
    AndroidAccessoryListener listener;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (listener) {
            String action = intent.getAction();
            if ("com.solrelio.weblink.USBPERMISSION".equals(action)) {
                MCSLogger.logInfo("AndroidAccessoryListener", "onReceive(): ACTION_USB_PERMISSION_REQUEST_RESULT intent received.");
                
                UsbAccessory usbAccessory = (UsbAccessory)intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                // A result without an accessory extra is ignored and leaves the pending entry in
                // place.
                if (usbAccessory !=null) {
                    AndroidAccessoryPeerDevice device = listener.toPeerDevice(usbAccessory);
                    listener.pendingRequests.remove(usbAccessory.toString());
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            && listener.hasPermission(usbAccessory)) {
                        MCSLogger.logInfo("AndroidAccessoryListener", "Permission granted for accessory: " + usbAccessory);

                        listener.notifyPermissionGranted(device);
                    }
                    else {
                        // remember that the permission was denied for this device
                        MCSLogger.logInfo("AndroidAccessoryListener", "Permission denied for accessory: " + usbAccessory);
                        listener.deniedDevices.add(device);
                    }
                }                
            }
        }
      }
}
