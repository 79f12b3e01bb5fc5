package com.solrelio.wrapped.mcs.usbhost.android;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 This class listens for Android Open Accessory devices to be attached and detached.
 */
@TargetApi(12)
public class AOAListener {
    
    private static final String TAG = "AOAListener";
    
    /**
     Interface for devices change notifications.
     */
    public interface IUsbAccessoryNotification
    {
        /** 
         Called when new USB accessory device appears or previous disappears.
         */
        public void onDevicesChanged();
    }

    /**
     * Identity strings sent to the device in sendIdentification, each in the slot given by
     * EIdentityStringID.
     */
    private String manufacturer;
    private String model;
    private String description;
    private String version;
    private String uri;
    private String serial;
    /**
     List of all connected devices.
     The Map key holds the device name, the value holds the device object.
     */
    private Map connectedDevices = new HashMap();
    /**
     List of all devices for which a permission result has been received.
     The Map key holds the device name, the value holds the device object.
     */
    private Map permittedDevices = new HashMap();
    /**
     List of all devices for which the user has not yet made a decision.
     The Map key holds the device name, the value holds the pending intent.
     */
    private Map pendingPermissions = new HashMap();
    /**
     List of all devices for which the user has denied permission.
     */
    private List deniedDevices = new ArrayList();
    /**
     List of all devices for which the AOA setup has failed.
     */
    private List failedDevices = new ArrayList();
    
    private static class DisallowedDevice {
        int vendorId;
        int productId;

        /**
         * Combines both IDs. Vendor 1 and product 2 give 31 * (31 * 17 + 1) + 2 = 16370. Must stay
         * consistent with equals for use in a set.
         */
        @Override
        public int hashCode() {
        	int prime = 31;
        	int result = 17;
        	result = prime * result + vendorId;
        	result = prime * result + productId;
        	return result;
        }
        
        @Override
        public boolean equals(Object d) {
            if (this == d) return true;
            if (d == null) return false;
            if (d.getClass() != getClass()) return false;
            
            DisallowedDevice rhs = (DisallowedDevice) d;
            if (productId != rhs.productId) return false;
            if (vendorId != rhs.vendorId) return false;
            return true;
        }
    }

    /**
     Devices which are disallowed.
     A value of -1 for the vendor or product ID matches any ID.
     */
    private Set disallowedDevices = new HashSet();
    
    /**
     * A triple of interface class, subclass and protocol. In matchesDeviceClass, -1 in any field
     * matches any value.
     */
    private static class DeviceClass {
        int interfaceClass;
        int interfaceSubclass;
        int interfaceProtocol;
        
        @Override
        public boolean equals(Object d) {
            if (this == d) return true;
            if (d == null) return false;
            if (d.getClass() != getClass()) return false;
            
            DeviceClass rhs = (DeviceClass) d;
            if (interfaceClass != rhs.interfaceClass) return false;
            if (interfaceSubclass != rhs.interfaceSubclass) return false;
            if (interfaceProtocol != rhs.interfaceProtocol) return false;
            return true;
        }
        
        @Override
        public int hashCode() {
        	int prime = 31;
        	int result = 17;
        	result = prime * result + interfaceClass;
        	result = prime * result + interfaceSubclass;
        	result = prime * result + interfaceProtocol;
        	return result;
        }
    }
    
    /**
     We have a list of device classes here which are allowed.
     USB devices which don't have matching classes are not considered for connection.
     */
    private Set deviceClasses = new HashSet();

    /**
     The USB manager used to query devices and request permissions.
     */
    private UsbManager usbManager;
    
    /**
     Listener for device change notifications.
     */
    private IUsbAccessoryNotification listener;

    /**
     This class scans for USB devices in separate thread.
     */
    public class ScanThread extends Thread
    {
        /**
         * Must be set before start, since run dereferences it immediately.
         */
        AOAListener owner;
        private volatile boolean stopped;
        
        /**
         * Setting the flag stops the loop after the current pass, even if the interrupt is
         * consumed by something other than the sleep.
         */
        @Override
        public void interrupt()
        {
            stopped = true;
            super.interrupt();
        }
        
        @Override
        public void run()
        {
            // Each start of a scan forgets all earlier connection, permission, denial and failure
            // state.
            synchronized(owner){
                owner.connectedDevices.clear();
                owner.permittedDevices.clear();
                owner.pendingPermissions.clear();
                owner.deniedDevices.clear();
                owner.failedDevices.clear();
            }
            
            MCSLogger.logInfo(TAG, "USB scan thread started");
            
            while(!stopped)
            {
                // get a current copy of the list of USB Devices present
                HashMap deviceList = owner.usbManager.getDeviceList(); 

                Set set = deviceList.entrySet();
                Iterator i = set.iterator();
                
                // clean disallowed devices from the scan result
                while(i.hasNext()){
                    Map.Entry entry = (Map.Entry)i.next();
                    UsbDevice dev = (UsbDevice) entry.getValue();
                    String devId = (String) entry.getKey();
                    
                    MCSLogger.logFormatted(MCSLogger.infoLevel, TAG, String.format(Locale.US, "Detected new device: %s (%04x:%04x)", devId, ((UsbDevice) entry.getValue()).getVendorId(), ((UsbDevice) entry.getValue()).getProductId()));
                    // Interfaces are only logged here and play no part in the filtering below.
                    for (int interfaceIdx=0; interfaceIdx < dev.getInterfaceCount(); interfaceIdx++) {
                        UsbInterface inter = dev.getInterface(interfaceIdx);
                        
                        int interfaceClass = inter.getInterfaceClass();
                        int interfaceSubclass = inter.getInterfaceSubclass();
                        int interfaceProtocol = inter.getInterfaceProtocol();
                        
                        MCSLogger.logFormatted(MCSLogger.infoLevel, TAG, String.format(Locale.US, "%s - Interface %d, Class: %02x, Subclass: %02x, Protocol: %02x", devId, interfaceIdx, interfaceClass, interfaceSubclass, interfaceProtocol));
                    }

                    // Removing entries from the returned map affects only this pass's map.
                    if ( owner.isDisallowed(dev) ) {
                        MCSLogger.logFormatted(MCSLogger.infoLevel, TAG, "Rejecting Apple device!");
                        i.remove();
                    } else if (!owner.matchesDeviceClass((UsbDevice) entry.getValue())) {
                        MCSLogger.logFormatted(MCSLogger.infoLevel, TAG, String.format(Locale.US, "Ignored device %s due to class mismatch!", entry.getKey()));
                        i.remove();
                    }
                }

                boolean changed = false;
                
                // determine devices that were connected before but are no longer present
                synchronized(owner)
                {
                    // Unplugged devices lose their permission, denial and failure records, so a
                    // replugged device starts with none of them.
                    i = owner.connectedDevices.entrySet().iterator();                  
                    while(i.hasNext()) 
                    {
                        Map.Entry entry = (Map.Entry)i.next();
                        if (!deviceList.containsKey(entry.getKey())) 
                        {
                            i.remove();
                            owner.permittedDevices.remove(entry.getKey());
                            owner.deniedDevices.remove(entry.getValue());
                            owner.failedDevices.remove(entry.getValue());
                            changed = true;
                        }
                    }
                }
                synchronized(owner)
                {
                    set = owner.connectedDevices.entrySet();
                    i = set.iterator();

                    while(i.hasNext()){
                        Map.Entry entry = (Map.Entry)i.next();
                        deviceList.remove(entry.getKey());
                    }
                }

                if (deviceList.size() > 0 || changed)
                {// we have some new devices
                    synchronized(owner)
                    {
                        owner.connectedDevices.putAll(deviceList);
                    }
                    
                    // The listener is called on the scan thread, outside the lock.
                    if ( owner.listener != null )
                    {
                        owner.listener.onDevicesChanged();
                    }
                }

                try 
                {
                    // Devices are polled once per second. An interrupt during the wait ends the
                    // thread.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) 
                {
                    stopped = true;
                }
            } 
            MCSLogger.logInfo(TAG, "Thread FINISH!");
        }
    }     
    
    /**
     Returns the AOA protocol version supported on the device.
     @param usbConn the USB device connection to query.
     @return the protocol version if supported, a value less than or equal to 0 otherwise.
     */
    private int getProtocolVersion(UsbDeviceConnection usbConn) 
    {
        int protocol;
        byte[] buffer = new byte[2];
        
        // Vendor IN request 51 reads two bytes, and a timeout of 0 waits without limit. A result
        // of 0 or less means the device gave no version.
        protocol = usbConn.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 51, 0, 0, buffer, 2, 0);
        if (protocol <= 0) 
        {
            MCSLogger.logFormatted(MCSLogger.warningLevel, TAG, "USB device does not support AOA protocol " + protocol);
            return protocol;
        }
        // The two bytes are little-endian. For example, {2, 0} yields 2.
        protocol = buffer[1]<<8 | buffer[0];

        MCSLogger.logInfo(TAG, "Found Android Device. AOA Protocol Version: "+protocol);
        return protocol;
    }
    
    private boolean sendString(UsbDeviceConnection usbConn, int index, String mString) 
    {
        // getBytes uses the platform default charset.
        byte[] buffer = mString.getBytes();
        // The index selects the string slot. The ordinals of EIdentityStringID give 0 to 5, so its
        // order must match the slot order.
        int result = usbConn.controlTransfer(UsbConstants.USB_TYPE_VENDOR, 52, 0, index, buffer, buffer.length, 0);
        if (result < 0) 
        {
            MCSLogger.logFormatted(MCSLogger.warningLevel, TAG, "Error sending string: "+mString+", response: "+result);
            return false;
        }
        return true;
    }
    
    /**
     * The order of these constants matters, because ordinal() is sent as the string index.
     */
    private enum EIdentityStringID {
        MANUFACTURER_STRING_ID,
        MODEL_STRING_ID,
        DESCRIPTION_STRING_ID,
        VERSION_STRING_ID,
        URI_STRING_ID,
        SERIAL_STRING_ID

    }
    /**
     Sends USB Accessory Identification (Android Open Accessory)
     strings and then starts accessory mode.
     @param usbConn the device to identify.
     @return true if the identifier was transmitted successfully.
     */
    private boolean sendIdentification(UsbDeviceConnection usbConn)
    {
        // All six strings must be accepted before the start request is sent. The first failure
        // stops the sequence, and accessory mode is not started.
        if (getProtocolVersion(usbConn)<=0)
        {// no AOA
        	return false;
        }

        if (!sendString(usbConn, EIdentityStringID.MANUFACTURER_STRING_ID.ordinal(), manufacturer)) return false;
        if (!sendString(usbConn, EIdentityStringID.MODEL_STRING_ID.ordinal(), model)) return false;
        if (!sendString(usbConn, EIdentityStringID.DESCRIPTION_STRING_ID.ordinal(), description)) return false;
        if (!sendString(usbConn, EIdentityStringID.VERSION_STRING_ID.ordinal(), version)) return false;
        if (!sendString(usbConn, EIdentityStringID.URI_STRING_ID.ordinal(), uri)) return false;
        if (!sendString(usbConn, EIdentityStringID.SERIAL_STRING_ID.ordinal(), serial)) return false;

        //strings were transmitted correctly.
        MCSLogger.logInfo(TAG, "Accessory Identification sent successfully!");

        //tell the USB device to reenumerate as an AOA device.
        if(!startAccessoryMode(usbConn)) {
        	return false;
        }

        return true;
    }
    
    /**
     Starts USB Accessory (Android Open Accessory) Mode on target device.
     @param usbConn the target device that should start AOA mode.
     @return true if the mode was started successfully.
     */
    private boolean startAccessoryMode(UsbDeviceConnection usbConn)
    {
        // Vendor request 53 carries no data. Success only means the request was accepted.
        int response = usbConn.controlTransfer(UsbConstants.USB_TYPE_VENDOR, 53, 0, 0, null, 0, 0);
        if (response<0)
        {
            MCSLogger.logFormatted(MCSLogger.warningLevel, TAG, "Error send start AOA mode request "+response);
            return false;
        }
        return true;
    }
    
    /**
     Launches the accessory setup on the USB device specified by the address.
     @param theDevice the device to setup
     @return true if the setup was successful, false otherwise.
     */
    public boolean setupAccessory(UsbAddress theDevice)
    {
    	UsbManager man = theDevice.getManager();
        UsbDevice dev = theDevice.getDevice();
    	
        // A device that failed once is skipped until it is unplugged, when the scan thread removes
        // it from failedDevices.
        synchronized(this)
        {
            if ( failedDevices.contains (dev) )
            {
                MCSLogger.logInfo(TAG, "ignoring previously failed device");
                return false;
            }
        }

        UsbDeviceConnection usbConn = man.openDevice(dev);
        if (usbConn == null)
        {
        	MCSLogger.logFormatted(MCSLogger.warningLevel, TAG, "Open USB device failed!");
			return false;
        }

        //we attempt to set accessory identification
        if(sendIdentification(usbConn))
        {
        	MCSLogger.logInfo(TAG, "AOASetup success");
            
            // the connection is no longer needed
            usbConn.close();
            
            return true;
        }
        else
        {
        	MCSLogger.logFormatted(MCSLogger.warningLevel, TAG, "AOASetup failure!");
			// Recorded so that later calls return false without opening the device again.
			synchronized(this)
			{
				failedDevices.add ( dev );
			}
			usbConn.close();
			return false;
        }
    }
    
    /**
     Returns a list of addresses of all currently connected USB devices.
     @return a List of UsbAddress objects.
     */
    public List getAddresses()
    {
        // Builds a new list under the lock, so later scans do not change it.
        List addresses = new ArrayList();
        synchronized(this)
        {
            for(Iterator i = connectedDevices.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry)i.next();
                UsbAddress addr = new UsbAddress(usbManager,(String)entry.getKey(), (UsbDevice) entry.getValue());
                addresses.add(addr);
            }
        }
        return addresses;
    }

    /**
     Tells whether the specified device is disallowed.
     @param dev the device to check.
     @return true if the device is disallowed
     */
    boolean isDisallowed(UsbDevice dev) {
        // A linear scan rather than a set lookup, because entries may hold -1 wildcards that
        // hashing cannot match.
        for( Iterator i = disallowedDevices.iterator(); i.hasNext();) {
            DisallowedDevice ddev = (DisallowedDevice)i.next();
            if( (ddev.vendorId == dev.getVendorId()) && ((ddev.productId == dev.getProductId()) || (ddev.productId == -1)) ) {
                return true;
            }
            if( (ddev.vendorId == -1) && (ddev.productId == dev.getProductId()) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     Tells whether a permission request on a device is pending.
     @param theDevice the device to check 
     @return true if permissions have been requested but no decision has been made yet.
     */
    public synchronized boolean isPending(UsbAddress theDevice) {
        // USBReceiver removes pending entries by device name, so this entry clears only if
        // UsbAddress.toString() yields that name.
        return pendingPermissions.containsKey(theDevice.toString());
    }
    
    /**
     Tells whether a permission request on a device has been denied by the user.
     @param theDevice the device to check
     @return true if permissions were explicitly denied by the user.
     */
    public synchronized boolean isDenied(UsbAddress theDevice) {
        // Relies on UsbDevice equality, since the list holds device objects rather than names.
        return deniedDevices.contains(theDevice.getDevice());
    }
    
    /**
     Tells whether a device matches at least one of the allowed device classes.
     @param dev the device to check.
     @return true if at least one of the allowed classes matches the device.
     */
    boolean matchesDeviceClass(UsbDevice dev) {
        // if no device classes are specified, allow everything
        if ( this.deviceClasses.isEmpty() ) {
            return true;
        }

        // always allow these vendor and product IDs
        if ( dev.getVendorId() == 0x18D1 && (dev.getProductId() == 0x2D00 || dev.getProductId() == 0x2D01) ) {
            return true;
        }
        
        // One matching interface is enough for the whole device.
        for (int interfaceIdx=0; interfaceIdx < dev.getInterfaceCount(); interfaceIdx++) {
            UsbInterface inter = dev.getInterface(interfaceIdx);

            int interfaceClass = inter.getInterfaceClass();
            int interfaceSubclass = inter.getInterfaceSubclass();
            int interfaceProtocol = inter.getInterfaceProtocol();

            // check if class matches the class
            for (Iterator i = deviceClasses.iterator(); i.hasNext();) {
                DeviceClass clazz = (DeviceClass)i.next();
                if ( (clazz.interfaceClass == interfaceClass || clazz.interfaceClass == -1 ) &&
                     (clazz.interfaceSubclass == interfaceSubclass || clazz.interfaceSubclass == -1 ) &&
                     (clazz.interfaceProtocol == interfaceProtocol || clazz.interfaceProtocol == -1 ) ) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     Inner class that handles USB permissions from the user.
     */
    private final class USBReceiver extends BroadcastReceiver
    {
        /**
         * Must be set before the receiver gets a broadcast, because onReceive dereferences it.
         */
        AOAListener listener;
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MCSLogger.logInfo(TAG, "Received permission result!");
            String action = intent.getAction();
            // The action must equal the one used in requestPermission.
            if (action.equals("com.solrelio.wrapped.mcs.USB_PERMISSION")) 
            {
                UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                synchronized(listener) 
                {
                    // Any answer, granted or not, moves the device from pending to permitted. A
                    // refusal also adds it to deniedDevices.
                    listener.permittedDevices.put(String.valueOf(device.getDeviceName()), device);
                    listener.pendingPermissions.remove(String.valueOf(device.getDeviceName()));
                }
                
                if ("com.solrelio.wrapped.mcs.USB_PERMISSION".equals(action)) 
                {
                	boolean bPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                	MCSLogger.logInfo(TAG, "permission action for dev="+device+" received " + bPermission);
                    if (!bPermission) 
                    {
                        synchronized(listener) {
                            listener.deniedDevices.add(device);
                        }
                    }
                    if ( listener.listener != null  )
                    {
                        // Listeners learn about the answer through the same callback used for
                        // device changes.
                        listener.listener.onDevicesChanged();
                    }
                }
            }
        }
    }
    
    /**
     Requests permission from the user to access the device.
     @param context the context object to use
     @param theDevice the device for which to request permissions.
     */
    public void requestPermission( Context context, UsbAddress theDevice )
    {
        synchronized(this)
        {
            // This key must match the one isPending checks, so a second request for the same
            // device is suppressed while one is open.
            String key = String.valueOf(theDevice.toString());
            if ( !pendingPermissions.containsKey(key) )
            {/* If no permission request is pending for the device ... */
                
                if ( !theDevice.getManager().hasPermission(theDevice.getDevice()) ) 
                {/* && we actually need to ask for said permission now */
                    
                    Intent permissionIntent = new Intent("com.solrelio.wrapped.mcs.USB_PERMISSION");
                    // Restricting the intent to this package keeps the result broadcast within
                    // this application.
                    permissionIntent.setPackage(context.getPackageName());
                    // Request code 0 with FLAG_UPDATE_CURRENT gives every device the same
                    // PendingIntent. The device is identified from EXTRA_DEVICE in the result.
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
                    usbManager.requestPermission(theDevice.getDevice(), mPermissionIntent);
                    pendingPermissions.put(key, mPermissionIntent);
                }
            }
        }
    }
}
