/*
 * Handles the system accessory-detached broadcast under the listener's monitor: it removes the
 * matching device from the listener's attached list and reports the detach only when that removal
 * succeeded, so accessories never recorded by the attached receiver raise no notification.
 */
package com.solrelio.wrapped.mcs.accessory.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

class AndroidAccessoryDetachedReceiver extends BroadcastReceiver {
    AndroidAccessoryListener listener;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (listener) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                MCSLogger.logInfo("AndroidAccessoryListener", "onReceive(): ACTION_USB_ACCESSORY_DETACHED intent received.");
                UsbAccessory usbAccessory = (UsbAccessory)intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                // The device is rebuilt from the intent's accessory, so removal relies on
                // AndroidAccessoryPeerDevice.equals matching the entry added at attach.
                AndroidAccessoryPeerDevice device = listener.toPeerDevice(usbAccessory);
                
                if (listener.attachedDevices.remove(device)) {
                    listener.notifyDetached(device);
                }
            }
        }
      }
}
