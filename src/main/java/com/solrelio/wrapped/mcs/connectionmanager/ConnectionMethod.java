/*
 * Base for a transport that scans for peer devices and connects to them. Subclasses supply the
 * type name, scan, connect and connectInternal. On success they call addConnection, which maps the
 * device to its data layer and registers this object for the layer's close event, so a closing
 * layer leads to removeConnectionByLayer. Additions and removals are reported to the single
 * notification target outside the lock. The connections map is guarded by the instance monitor.
 */
package com.solrelio.wrapped.mcs.connectionmanager;

import com.solrelio.wrapped.mcs.common.IMCSConnectionClosedNotification;
import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ConnectionMethod implements IMCSConnectionClosedNotification 
{
    /**
     * ConnectionManager sorts devices by this value, highest first.
     */
    private int priority;
    private String name;
    /**
     * Device to data layer, with at most one entry per device because addConnection skips existing
     * keys.
     */
    private HashMap connections = new HashMap();
    private ArrayList devices = new ArrayList();
    /**
     * Each use copies this into a local first, so the null check and the call see the same
     * reference.
     */
    private IConnectionMethodNotification notification;
    
    public ArrayList getDevices()
    {
        // Returns the live list itself, not a copy.
        return devices;
    }
    
    /**
     * Matches keys by equals in a linear scan rather than a map lookup.
     */
    public synchronized boolean hasConnection(PeerDevice device) {
        for (Iterator iterator = connections.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<PeerDevice, IMCSDataLayer> device2layer = (Map.Entry<PeerDevice, IMCSDataLayer>) iterator.next();
            if(device2layer.getKey().equals(device))
                return true;
        }
        return false;
    }
    
    public abstract String getTypeName();
    public abstract boolean connect(PeerDevice device);
    @Override
    public void onConnectionClosed(IMCSDataLayer layer) {
        removeConnectionByLayer(layer);
    }
    
    public String getName() {
        return name;
    }
    
    public IMCSDataLayer getLayer(PeerDevice device)
    {
        synchronized (this) 
        {
            for (Iterator iterator = connections.entrySet().iterator(); iterator.hasNext();) 
            {
                Map.Entry<PeerDevice, IMCSDataLayer> device2layer = (Map.Entry<PeerDevice, IMCSDataLayer>) iterator.next();
                if(device2layer.getKey().equals(device))
                    return device2layer.getValue();
            }
        }
        return null;
    }
    
    /**
     * Unregisters this object from the layer and removes the entry by its device key. It then
     * reports the disconnect outside the lock. The layer is not closed here. Returns false, with
     * no report, when the layer is not mapped.
     */
    protected boolean removeConnectionByLayer(IMCSDataLayer layer)
    {
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionMethod", "removeConnection(): [" + layer.toString() + "]");
        PeerDevice device = null;
        boolean removed = false;
        synchronized (this)
        {
           for (Iterator iterator = connections.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry<PeerDevice, IMCSDataLayer> device2layer = (Map.Entry<PeerDevice, IMCSDataLayer>) iterator.next();
                if(device2layer.getValue().equals(layer))
                {
                    removed = true;
                    device = device2layer.getKey();
                    device2layer.getValue().removeClosedNotification(this);
                    connections.remove(device);
                    // Breaking out right after removing keeps the iterator from calling next on a
                    // changed HashMap, which would throw ConcurrentModificationException.
                    break;
                }
            }
        }
        IConnectionMethodNotification notification = this.notification;
        if(removed && notification != null)
            notification.onDeviceDisconnected(this, device);
            
        return removed;
    }
    
    public int getPriority()
    {
        return priority;
    }
    
    public void setNotification(IConnectionMethodNotification notification)
    {
        this.notification = notification;
    }
    
   public abstract boolean scan(IDeviceScanningNotification notification, boolean removeOther);
    
    /**
     * An existing device is only logged, and a null layer stores nothing; both return true with no
     * report. A new pair is stored, registered for close events, and returns the notification's
     * answer, or true without a target.
     */
    protected boolean addConnection(PeerDevice device, IMCSDataLayer dataLayer)
    {
        boolean result = true;
        boolean exists = false;
        synchronized (this)
        {
            for (Iterator iterator = connections.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry<PeerDevice, IMCSDataLayer> someDevice = (Map.Entry<PeerDevice, IMCSDataLayer>) iterator.next();
                if(someDevice.getKey().equals(device))
                {
                    exists = true;
                    break;
                }
            }
            if(exists)
                MCSLogger.logInfoText("ConnectionMethod", "addConnection(): alreadyPresent");
            
           if(!exists && dataLayer != null)
           {
               connections.put(device, dataLayer);
               dataLayer.addClosedNotification(this);
           }
        }
        
         // Notify only for new connections.
        IConnectionMethodNotification notification = this.notification;
        if(!exists && dataLayer != null && notification != null)
            result = notification.onDeviceConnected(this, device, dataLayer);
        else
            result = true;
        
        return result;
    }
    
    protected abstract boolean connectInternal(PeerDevice device2);
    
    protected void notifyConnectFailed(PeerDevice device)
    {
        // Reports a plain CR_Fail result to the notification target, if one is set.
        IConnectionMethodNotification notification = this.notification;
        if(notification != null)
            notification.onDeviceConnectFailed(this, device, EConnectionResult.CR_Fail);
    }
    
    /**
     * Removes the device's entry and closes its layer while holding the lock. Unregistering before
     * closeConnection keeps the layer's close callback, if it fires, from reaching
     * onConnectionClosed here, so the disconnect is reported once below. Returns false, with no
     * report, if the device had no connection.
     */
    protected boolean removeConnectionByDevice(PeerDevice device)
    {
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionMethod", "removeConnection(): [" + device.toString() + "]");
        boolean result = false;
        IMCSDataLayer layer2remove = null;
        PeerDevice key2remove = null;
        synchronized (this)
        {
            for (Iterator iterator = connections.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry<PeerDevice, IMCSDataLayer> device2layer = (Map.Entry<PeerDevice, IMCSDataLayer>) iterator.next();
                if(device2layer.getKey().equals(device))
                {
                    layer2remove = device2layer.getValue(); 
                    key2remove = device2layer.getKey();
                    break;
                }
            }
            if(layer2remove != null)
            {
                connections.remove(key2remove);
                layer2remove.removeClosedNotification(this);
                layer2remove.closeConnection();
                result = true;
            }
        }
        IConnectionMethodNotification notification = this.notification;
        if(result && notification != null)
            notification.onDeviceDisconnected(this, device); 
        return result;
        
    }
}
