/*
 * Tracks USB accessories for the connection method. startListening registers three receivers for
 * the permission-result, app-specific attached and system detached broadcasts. Each receiver holds
 * a back reference to this object and updates attachedDevices, deniedDevices and pendingRequests
 * while holding its monitor. Attaches are reported only for accessories matching a filter, a
 * permission request is made only when none is pending for that accessory, and attach, detach and
 * permission-granted events are forwarded to the registered IAndroidAccessoryNotification, each on
 * a new thread.
 */
package com.solrelio.wrapped.mcs.accessory.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.logger.android.EventLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidAccessoryListener {
    public interface IAndroidAccessoryNotification {
        public void onAccessoryDetached(AndroidAccessoryPeerDevice aoaPeerDevice);
        
        public void onAccessoryAttached(AndroidAccessoryPeerDevice aoaPeerDevice);
        
        public void onPermissionGranted(AndroidAccessoryPeerDevice aoaPeerDevice);
    }
    
    private UsbManager usbManager;
    private Context context;
    /**
     * Filters checked by matchesAnyFilter; the list starts empty, and with no filters no accessory
     * matches.
     */
    private List filters;
    /**
     * Package-private so the receivers can read and update them under this object's monitor.
     */
    List attachedDevices;
    List deniedDevices;
    private BroadcastReceiver detachedReceiver;
    private BroadcastReceiver attachedReceiver;
    private BroadcastReceiver permissionReceiver;
    private IAndroidAccessoryNotification notificationListener;
    private boolean registered;
    
    /**
     * Outstanding permission requests keyed by UsbAccessory.toString(), each holding the
     * PendingIntent sent with it; the permission receiver removes the entry when a result arrives.
     */
    Map pendingRequests;

    
    /**
     * A null or empty expected value is a wildcard; otherwise the strings must be equal, so a null
     * obtained value fails.
     */
    private boolean matches(String obtained, String expected) {
        if (expected == null || expected.isEmpty()) {
            return true;
        }
        
        return expected.equals(obtained);
    }
    
    final AndroidAccessoryPeerDevice toPeerDevice(UsbAccessory accessory) {
        AndroidAccessoryPeerDevice aoaDevice = 
            new AndroidAccessoryPeerDevice();
        aoaDevice.set(accessory.getManufacturer(), 
            accessory.getDescription(), accessory.getModel(), accessory.getUri(), 
            accessory.getVersion());
        return aoaDevice;
    }
    
    /**
     * Every field must match; for example, a filter whose only non-empty field is model "b"
     * matches any device with model "b", whatever its other values.
     */
    private boolean matchesFilter(AndroidAccessoryFilter filter,
        AndroidAccessoryPeerDevice device) {
        return matches(device.getManufacturer(), filter.getManufacturer()) &&
            matches(device.getDescription(), filter.getDescription()) &&
            matches(device.getModel(), filter.getModel()) &&
            matches(device.getUri(), filter.getUri()) &&
            matches(device.getVersion(), filter.getVersion());
    }
    
    final boolean matchesAnyFilter(AndroidAccessoryPeerDevice device) {
        for (AndroidAccessoryFilter filter : (List<AndroidAccessoryFilter>)filters) {
            if (matchesFilter(filter, device)) {
                return true;
            }
        }
        
        return false;
    }
    
    public AndroidAccessoryListener(Context context, UsbManager usbManager) {
        this.context = context;
        this.usbManager = usbManager;
        this.filters = new ArrayList();
        this.attachedDevices = new ArrayList();
        this.deniedDevices = new ArrayList();
        this.pendingRequests = new HashMap();
        this.registered = false;
        
        // The receivers are wired to this object before any is registered, since their onReceive
        // synchronizes on that reference.
        permissionReceiver =
            new AndroidAccessoryPermissionReceiver();
        ((AndroidAccessoryPermissionReceiver)permissionReceiver).listener = this;
        detachedReceiver =
            new AndroidAccessoryDetachedReceiver();
        ((AndroidAccessoryDetachedReceiver)detachedReceiver).listener = this;
        attachedReceiver = 
            new AndroidAccessoryAttachedReceiver();
        ((AndroidAccessoryAttachedReceiver)attachedReceiver).listener = this;
    }
    
    public boolean hasPermission(UsbAccessory accessory) {
        boolean result = false;
        if (usbManager != null) {
            result = usbManager.hasPermission(accessory);
        }
        
        return result;
    }
    
    public boolean isPermissionPending(UsbAccessory accessory) {
        synchronized (this) {
            return pendingRequests.containsKey(accessory.toString());
        }
    }
    
    /**
     * Reads the listener once and calls it on a new thread, so the receiver that called this does
     * not run the callback while holding this object's monitor. Each notification gets its own
     * thread, so the order of successive notifications is not guaranteed.
     */
    protected void notifyAttached(AndroidAccessoryPeerDevice device) {
        EventLogger.logTick(EventLogger.EWLLogEvents.WL_ACCESSORY_ATTACHED);      
        MCSLogger.logInfo("AndroidAccessoryListener", "Accessory attached: " + device);
        final IAndroidAccessoryNotification listener = notificationListener;
        if (listener != null) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    listener.onAccessoryAttached(device);
                    
                }});
            thread.setName("Notify accessory attached");
            thread.start();
        }
    }

    protected void notifyDetached(AndroidAccessoryPeerDevice device) {
        EventLogger.logTick(EventLogger.EWLLogEvents.WL_ACCESSORY_DETACHED);     	
        MCSLogger.logInfo("AndroidAccessoryListener", "notifyForOnAccessoryDetached: Accessory detached: " + device);
        final IAndroidAccessoryNotification listener = notificationListener;
        if (listener != null) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    listener.onAccessoryDetached(device);
                    
                }});
            thread.setName("Notify accessory detached");
            thread.start();
        }
    }
    
    protected void notifyPermissionGranted(AndroidAccessoryPeerDevice device) {
        MCSLogger.logInfo("AndroidAccessoryListener", "Permission granted for accessory: " + device);
        final IAndroidAccessoryNotification listener = notificationListener;
        if (listener != null) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    listener.onPermissionGranted(device); 
                }});
            thread.setName("Notify accessory permission granted");
            thread.start();
        }
    }
    
    /**
     * Returns false and does nothing when a request for the same toString key is already pending,
     * so repeated attaches do not raise repeated requests. On API 31 and later the PendingIntent
     * must state its mutability, and it is made mutable so the system can add the accessory and
     * the granted flag to the broadcast; the permission receiver reads both extras.
     */
    public synchronized boolean requestPermission(UsbAccessory accessory) {
        boolean result = false;
        if (!pendingRequests.containsKey(accessory.toString())) {
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent("com.solrelio.weblink.USBPERMISSION"), Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            synchronized(this) {
                pendingRequests.put(accessory.toString(), pi);
            }
            if (usbManager != null) {
                usbManager.requestPermission(accessory, pi);
            }
            
            result = true;
            
            MCSLogger.logInfo("AndroidAccessoryListener", "Request permission for accessory: " + accessory);
        }
        
        return result;
    }
    

    public void setNotificationListener(IAndroidAccessoryNotification listener) {
        synchronized (this) {
            this.notificationListener = listener;
        }
    }
    
    /**
     * Registers the three receivers only once; later calls return false and register nothing.
     */
    public synchronized boolean startListening() {
        MCSLogger.logInfo("AndroidAccessoryListener", "START");
        if (!registered) {
            context.registerReceiver(permissionReceiver,
                new IntentFilter("com.solrelio.weblink.USBPERMISSION"));
            context.registerReceiver(attachedReceiver,
                new IntentFilter("com.solrelio.weblink.ACTION_USB_ACCESSORY_ATTACHED"));
            context.registerReceiver(detachedReceiver,
                new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED));    
            
            registered = true;
            return true;
        }
        else {
            return false;
        }
    }
}
