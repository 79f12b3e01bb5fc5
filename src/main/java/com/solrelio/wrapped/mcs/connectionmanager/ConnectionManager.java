/*
 * Tracks peer devices between the connection methods that find and connect them and the listeners
 * that want to hear about them. Connection methods report through this class's notification
 * callbacks. It records each report in its found, favourite and connected lists, passes connection
 * events to every scenario, and then fans them out to scanning or status listeners. All lists are
 * guarded by the instance monitor. Each fan-out copies its listener list under the lock and calls
 * the listeners after releasing it. runAutoConnect loops a full scan and a connect attempt once a
 * second until isStopped reports true.
 */
package com.solrelio.wrapped.mcs.connectionmanager;

import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ConnectionManager implements IConnectionMethodNotification,IDeviceScanningNotification{

    /**
     * Registered methods, matched by type name in getConnectionMethod and run in turn by a full
     * scanDevices.
     */
    private ArrayList connectionMethods = new ArrayList();
    /**
     * Devices marked ready; scanDevices with favoriteOnly reads only this list.
     */
    private ArrayList favouriteDevices = new ArrayList();
    /**
     * Emptied at the start of each full scan and refilled by onDeviceFound while the methods scan.
     */
    private ArrayList foundDevices = new ArrayList();
    /**
     * Most recent connection first; index 0 is the current device that onDeviceDisconnected
     * re-announces.
     */
    private ArrayList pendingDevices = new ArrayList();
    private ArrayList statusListeners = new ArrayList();
    private ArrayList connectedDevices = new ArrayList();
    private ArrayList scenarios = new ArrayList();
    private ArrayList scanningListeners = new ArrayList();
    private boolean stopped = false;
    /**
     * Set true for the whole of runAutoConnect, including when it leaves by interruption.
     */
    private boolean autoConnecting;

    /**
     * Records the device, tells scanning listeners, then handles favourites. A favourite returns
     * false when the last status listener in notifyFavoriteDeviceAvailable returns false;
     * otherwise the combined scanning result is returned.
     */
    @Override
    public boolean onDeviceFound(PeerDevice device) {
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "onDeviceFound(): [" + device.getAddress() + "]" );
        boolean found = false;
        ArrayList list;
        synchronized (this)
        {
            foundDevices.add(device);
            // Snapshot taken together with the add, so the favourite check below runs without the
            // lock.
            list = new ArrayList(this.favouriteDevices);
        }
        
        found = notifyDeviceFound(device);
        
        if(list.contains(device))
        {
            // A known favourite is marked ready before status listeners hear it is available.
            device.setReady(true);
            if(!notifyFavoriteDeviceAvailable(device))
                return false;
        }
        else if(device.isReady())
            synchronized (this)
            {
                // A non-favourite that is already ready is promoted, so the next time it is found
                // it takes the favourite branch.
                favouriteDevices.add(device);
            }
        return found;
    }
    
    private synchronized boolean isStopped()
    {
        return stopped;
    }

    @Override
    public void onDeviceLost(PeerDevice device) {
         MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "onDeviceLost(): [" + device.getAddress() + "]" );
          synchronized (this){
            // ArrayList.remove drops only the first equal entry; the favourites list is left
            // unchanged.
            foundDevices.remove(device);
        }
        notifyDeviceLost(device);
    }

    /**
     * Puts the device at the head of the connected list, so the newest connection becomes current.
     * Scenarios hear of it before status listeners. The result is the last status listener's
     * value, or true when there are none.
     */
    @Override
    public boolean onDeviceConnected(ConnectionMethod method,
            PeerDevice device, IMCSDataLayer layer) {
        
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "onDeviceConnected(): [" + device.getAddress() + "]" + " on [" + method.getName() + "]" );
        List scenarios;
        synchronized (this) 
        {
            connectedDevices.add(0, device);
            scenarios = new ArrayList(this.scenarios);
        }
        for (Iterator iterator = scenarios.iterator(); iterator.hasNext();)
        {
            ConnectionScenario scenario = (ConnectionScenario) iterator.next();
            scenario.onDeviceConnected(method, device, layer);
        }
        return notifyDeviceConnected(device, layer);
    }

    @Override
    public void onDeviceDisconnected(ConnectionMethod method,
            PeerDevice device) {
        boolean wasFirst;
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "onDeviceDisconnected(): [" + device.getAddress() + "]" + " on [" + method.getName() + "]" );
       List scenarios;
       synchronized (this) 
       {
          // Computed before the removal, because afterwards index 0 already holds the next device.
          // Example: with [B, A] connected and B disconnecting, wasFirst is true, the list becomes
          // [A], and A is re-announced below. If A disconnects instead, nothing is re-announced.
          wasFirst = connectedDevices.size() > 0 && ((PeerDevice)connectedDevices.get(0)).equals(device);
          scenarios = new ArrayList(this.scenarios);
          connectedDevices.remove(device);
       }
        for (Iterator iterator = scenarios.iterator(); iterator.hasNext();)
        {
            ConnectionScenario scenario = (ConnectionScenario) iterator.next();
            scenario.onDeviceDisconnected(method, device);
        }

        notifyDeviceDisconnected(device);
        // Re-announce the next connected device if the disconnected one was the current one
        PeerDevice nextDevice = null;
        synchronized (this)
        {
            if(wasFirst && connectedDevices.size() > 0)
                nextDevice = (PeerDevice)connectedDevices.get(0);
        }
        if(nextDevice != null)
        {
            // Device ids share their key with method type names, so this finds the method that
            // owns the device.
            ConnectionMethod nextConnection = this.getConnectionMethod(nextDevice.getId());
            // Re-announces only when the method still maps the device and has a layer for it;
            // otherwise listeners are told nothing more.
            if(nextConnection != null && nextConnection.hasConnection(nextDevice))
            {
                IMCSDataLayer layer  = nextConnection.getLayer(nextDevice);
                if(layer != null)
                    notifyDeviceConnected(nextDevice, layer);
            }
        }
    }
    
    /**
     * Failures go to every scenario and then to status listeners through onConnectResult.
     */
    @Override
    public void onDeviceConnectFailed(ConnectionMethod method, PeerDevice device, EConnectionResult result) {
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "onDeviceConnectFailed(): [" + device.getAddress() + "]" + " on [" + method.getName() + "]" );
        List scenarios;
        synchronized (this)
        {
          scenarios = new ArrayList(this.scenarios);
        }
        for (Iterator iterator = scenarios.iterator(); iterator.hasNext();)
        {
            ConnectionScenario scenario = (ConnectionScenario) iterator.next();
            scenario.onDeviceConnectFailed(method, device, result);
        }
        notifyDeviceConnectFailed(device, result);
    }

    @Override
    public boolean onScanStarted(String typeName) {
        // Returns false if any scanning listener refused the start.
        return notifyDeviceScanningBegin(typeName);
    }

    @Override
    public void onScanFailed(String typeName) {
        // A failed scan is relayed to listeners as the end of scanning.
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "onDeviceScanningEnd(): " + "connMethod=[" + typeName + "]");
        notifyDeviceScanningEnd( typeName);
    }
    
    public List scanDevices(String typeName, boolean favoriteOnly)
    {
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "scanDevices(): " + "[" + typeName + "] favouriteOnly=" +favoriteOnly );        
        ArrayList devices = new ArrayList();
        // A null or blank type name matches every method and every favourite.
        final boolean any = (typeName ==null) || (typeName.trim().length() == 0);
        if(favoriteOnly)
        {
            synchronized (this){
                for (Iterator iterator = favouriteDevices.iterator(); iterator.hasNext();)
                {
                    PeerDevice device = (PeerDevice) iterator.next();
                    // Favourites are filtered by device id equal to the type name.
                    if(any || device.getId().equals(typeName))
                        devices.add(device);
                }
            }
        } else
        {
            synchronized (this){
                // A full scan starts from an empty found list, so the result holds only what
                // onDeviceFound records during the scan calls below, with this object as the
                // callback.
                foundDevices.clear();
            }
            for (Iterator iterator = connectionMethods.iterator(); iterator.hasNext();)
            {
                ConnectionMethod methods = (ConnectionMethod) iterator.next();
                if(any || methods.getTypeName().equals(typeName))
                    methods.scan(this, false);
            }

            synchronized (this){
                // Copies whatever has been reported by the time every matching scan call has
                // returned.
                devices.addAll(this.foundDevices);
            }
        }
        // Higher priority connection methods come first
        Collections.sort(devices, new Comparator<PeerDevice>()
        {
            @Override
            public int compare(PeerDevice d2, PeerDevice d3)
            {
                // Null devices sort after all others.
                if(d2 == null)
                    return d3 != null ? 1 : 0;
                if(d3 == null)
                    return -1;
                ConnectionMethod m1 = getConnectionMethod(d2.getId());
                ConnectionMethod m2 = getConnectionMethod(d3.getId());
                int prior1 = m1.getPriority();
                int prior2 = m2.getPriority();
                // Descending by priority: with priorities 5 and 2 the result is 2 - 5 = -3, so the
                // priority-5 device comes first. Collections.sort is stable, so equal priorities
                // keep their scan order.
                return prior2 - prior1;
            }
        });
        return devices;
    }
    
    public boolean notifyDeviceFound(PeerDevice device)
    {
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "notifyDeviceFound(): ");
        List listeners;
        synchronized (this)
        {
            listeners = new ArrayList(this.scanningListeners);
        }
        // Combines the results with AND, yet still calls every listener; an empty listener list
        // yields true.
        boolean retValue = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            IDeviceScanningNotification notify = (IDeviceScanningNotification) iterator.next();
            boolean currentValue = notify.onDeviceFound(device);
            if(!currentValue)
                retValue = currentValue;
        }
        return retValue;
    }
    
    public void notifyDeviceLost(PeerDevice device)
    {
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "notifyDeviceLost(): ");
        List listeners;
        synchronized (this)
        {
            listeners = new ArrayList(this.scanningListeners);
        }
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            IDeviceScanningNotification notify = (IDeviceScanningNotification) iterator.next();
            notify.onDeviceLost(device);
        }
    }
    
    public boolean notifyDeviceScanningBegin(String typeName)
    {
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "notifyDeviceScanningBegin(): ");
        List listeners;
        synchronized (this)
        {
            listeners = new ArrayList(this.scanningListeners);
        }
        // Same rule as notifyDeviceFound: one false makes the result false, and no listeners gives
        // true.
        boolean retValue = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            IDeviceScanningNotification notify = (IDeviceScanningNotification) iterator.next();
            boolean currentValue = notify.onScanStarted(typeName);
            if(!currentValue)
                retValue = currentValue;
        }
        return retValue;
    }
    
    public void notifyDeviceScanningEnd(String typeName)
    {
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "notifyDeviceScanningEnd(): ");
        List listeners;
        synchronized (this)
        {
            listeners = new ArrayList(this.scanningListeners);
        }
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            IDeviceScanningNotification notify = (IDeviceScanningNotification) iterator.next();
            notify.onScanFailed(typeName);
        }
    }
    
    protected boolean notifyDeviceConnected(PeerDevice device, IMCSDataLayer layer)
    {
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "notifyDeviceConnected(): [" + device.getAddress() + "]");
        List listeners;
        synchronized (this)
        {
            listeners = new ArrayList(this.statusListeners);
        }
        // Unlike the scanning fan-outs, only the last listener's answer survives: answers [false,
        // true] give true.
        boolean retVal = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            IDeviceStatusNotification notify = (IDeviceStatusNotification) iterator.next();
            retVal = notify.onDeviceConnected(device, layer);
        }
        return retVal;
    }
    
    private void notifyDeviceDisconnected(PeerDevice device)
    {
        // Status listeners learn of a disconnect through onDeviceLost.
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "notifyDeviceDisconnected(): [" + device.getAddress() + "]" );
        List listeners;
        synchronized (this)
        {
            listeners = new ArrayList(this.statusListeners);
        }
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            IDeviceStatusNotification notify = (IDeviceStatusNotification) iterator.next();
            notify.onDeviceLost(device);
        }
    }
    
    protected void notifyDeviceConnectFailed(PeerDevice device, EConnectionResult reason)
    {
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "notifyDeviceConnectFailed(): ");
        List listeners;
        synchronized (this)
        {
            listeners = new ArrayList(this.statusListeners);
        }
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            IDeviceStatusNotification notify = (IDeviceStatusNotification) iterator.next();
            notify.onConnectResult(device, reason);
        }
    }
    
    protected boolean notifyFavoriteDeviceAvailable(PeerDevice device)
    {
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "notifyFavoriteDeviceAvailable(): [" + device.getAddress() + "]");
        List listeners;
        synchronized (this)
        {
            listeners = new ArrayList(this.statusListeners);
        }
        // Same last-listener-wins rule as notifyDeviceConnected.
        boolean retVal = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            IDeviceStatusNotification notify = (IDeviceStatusNotification) iterator.next();
            retVal = notify.onDeviceAvailable(device);
        }
        return retVal;
    }
    
    /**
     * Returns the first registered method whose type name equals the argument exactly, or null.
     */
    public synchronized ConnectionMethod getConnectionMethod(String connMethod)
    {
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "getConnectionMethod(): ");
        for (Iterator iterator = connectionMethods.iterator(); iterator.hasNext();)
        {
            ConnectionMethod method = (ConnectionMethod)iterator.next();
            if(method.getTypeName().compareTo(connMethod) == 0)
                return method;
        }
        return null;
    }
    
    /**
     * Asks each scenario under the lock and stops at the first one that reports the device
     * connected.
     */
    public synchronized boolean isDeviceUsed(PeerDevice device)
    {
        MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "isDeviceUsed(): ");
        for (Iterator iterator = this.scenarios.iterator(); iterator.hasNext();)
        {
            ConnectionScenario scenario = (ConnectionScenario) iterator.next();
            if(scenario.isDeviceConnected(device))
                return true;
        }
        
        return false;
    }
    
    /**
     * Each pass runs a full scan of every method and tries the devices in priority order until one
     * connect succeeds. It then sleeps one second. Because stop is checked only after the sleep,
     * at least one pass always runs. connectDevice returns true for an already connected device:
     * with sorted [A connected, B], the pass stops at A and B is not tried.
     */
    protected void runAutoConnect() throws InterruptedException
    {
        {
            try
            {
                setAutoConnecting(true);
                do
                {
                    List devices = scanDevices(null, false);
                    PeerDevice device = null;
                    for(Iterator iterator = devices.iterator(); iterator.hasNext();)
                    {
                        device = (PeerDevice) iterator.next();
                        if(connectDevice(device))
                            break;
                    }
                    
                    // An interrupt during this sleep throws out of the loop; the finally block
                    // still clears autoConnecting.
                    Thread.sleep(1000L);
                } while(!isStopped());
            } finally
            {
                setAutoConnecting(false);
            }
        }
    }
    
    /**
     * A null device returns false and notifies nobody. A device already in the connected list
     * returns true without calling its method.
     */
    public boolean connectDevice(PeerDevice device)
    {
        boolean ret = false;
        if (device != null)
        {
            MCSLogger.log(MCSLogger.ELogType.eDebug, "ConnectionManager", "connectDevice(): [" + device.getAddress() + "]");
            synchronized (this) 
            {
                if(connectedDevices.contains(device))
                    return true;
             }
            ConnectionMethod method = getConnectionMethod(device.getId());
            if(method != null)
            {
                ret = method.connect(device);
            }
            else 
            {
                // With no method for the device's id, listeners get a failure result and the call
                // returns false.
                notifyDeviceConnectFailed(device, EConnectionResult.CR_ConnMethodNotAvailble);
            }
        }
        return ret;
    }
    
    private synchronized void setAutoConnecting(boolean connecting)
    {
        autoConnecting = connecting;
    }

    /**
     * Calls removeDevice on every scenario, because the right side of |= is always evaluated.
     * Returns true if any scenario removed the device.
     */
    public boolean isDeviceAllowed(PeerDevice device)
    {
        boolean removed = false;
        for(Iterator iterator = scenarios.iterator(); iterator.hasNext();)
        {
            ConnectionScenario scenario = (ConnectionScenario)iterator.next();
            removed |= scenario.removeDevice(device);// remove device from all scenarios
        }
        
        return removed;
    }

    /**
     * Runs the owning manager's auto-connect loop on its own thread. manager must be assigned
     * before start, since run dereferences it.
     */
    static class AutoConnectThread extends Thread
    {
        ConnectionManager manager;

        @Override
        public void run()
        {
            // Names the running thread so it can be picked out in logs and thread dumps.
            setName("ConnectionManager_AutoConnectThread");
            try
            {
                MCSLogger.logInfoText("ConnectionManager", "AutoConnectThread START");
                manager.runAutoConnect();
            }
            catch (InterruptedException e)
            {
                // Interruption is the normal way out of runAutoConnect's sleep and only ends the
                // thread.
                MCSLogger.logInfoText("ConnectionManager", "AutoConnectThread interrupted!");
            }
            finally
            {
                MCSLogger.logInfoText("ConnectionManager", "AutoConnectThread STOP");
            }
        }
    }
}
