/*
 * Tracks an ordered list of connection method type names and fills one slot per name, in order, as
 * devices connect over the method that matches the next empty slot. The scenario is complete once
 * the last slot is filled. Connection events arrive through the IConnectionMethodNotification
 * callbacks. The slot lists, lastConnectedIndex and the complete flag are guarded by a read-write
 * lock, and scenario listeners are notified from these callbacks. setConnectionManager must run
 * before any event, because it sizes the slot lists and resets lastConnectedIndex to -1.
 */
package com.solrelio.wrapped.mcs.connectionmanager;

import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** This class is used to define connection scenario, that is, responsible
 * to first connect over DeviceMethodA, then over DeviceMethodB, etc...
 */
public class ConnectionScenario implements IConnectionMethodNotification {
	
	// Constructor
	public ConnectionScenario(String name, int priority) {
		this.name = name;
		this.priority = priority;
	}
	
	/**
	 * The three parallel lists start with capacity methodCount but no elements, so the
	 * null-filling loop is what makes set(i, ...) valid for every slot. For example, three names
	 * give three lists of three nulls with lastConnectedIndex -1, meaning no slot is filled.
	 */
	void setConnectionManager(ConnectionManager connManager, List methodList) {
		connectionManager = connManager;
		methodNames = methodList;
		methodCount = methodNames.size();
		lastConnectedIndex = -1;
		methods = new ArrayList(methodCount);
		dataLayers = new ArrayList(methodCount);
		devices = new ArrayList(methodCount);
		
		for (int i = 0; i < methodCount; i++) {
			methods.add(null);
			dataLayers.add(null);
			devices.add(null);
		}
	}
	
	public String getName() {
		return name;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public boolean isComplete() {
		try
		{
			lock.readLock().lock();
			return complete;
		}
		finally
		{
			lock.readLock().unlock();
		}		
	}
	
	/**
	 * Matches by PeerDevice.equals, which compares id and label, so a different object with the
	 * same id and label counts as connected. Cleared slots hold new blank PeerDevice objects
	 * rather than null.
	 */
	public boolean isDeviceConnected(PeerDevice device) {
		boolean result = false;
		try
		{
			lock.readLock().lock();
			result = device != null && devices.contains(device);
		}
		finally
		{
			lock.readLock().unlock();
		}	
		
		MCSLogger.logInfo("ConnectionScenario", "isDeviceConnected(): [%s]= %b", device != null ? device.getAddress() : null, result);
		return result;
	}
	
	/**
	 * The device id must be non-null. It is compared to method type names to find the first filled
	 * slot whose name matches, and that slot's method and layer are captured before clearing.
	 */
	boolean removeDevice(PeerDevice device) {

		ConnectionMethod afterConnMethod = null;
		IMCSDataLayer afterDataLayer = null;
		
		try
		{			
			// lock the class
			lock.writeLock().lock();
				
			for (int i = 0; i <= lastConnectedIndex; i++) {
				// Check if the device id matches the method name at this position
				if (device.getId().equals(methodNames.get(i))) {
					afterConnMethod = (ConnectionMethod) methods.get(i);
					afterDataLayer = (IMCSDataLayer) dataLayers.get(i);
					
					break;
				}
			}		
			// Clears every filled slot from the highest index down to 0, not only the matched one,
			// and reports each cleared slot with its own index. If the device is not blank and a
			// match was found, the captured method and layer are replayed through
			// onDeviceConnected after unlocking.
			for (int i = lastConnectedIndex; i >= 0; i--) {
				
				lastConnectedIndex--;
				complete = false;
				
				for(IConnectionScenarioNotification listener : (List<IConnectionScenarioNotification>) listeners) {
					listener.onDeviceRemoved(this, (ConnectionMethod) methods.get(i), (PeerDevice) devices.get(i), (IMCSDataLayer) dataLayers.get(i), i);
				}
				devices.set(i, new PeerDevice());
				dataLayers.set(i, null);
				methods.set(i, null);
			}
		}
		finally
		{
			lock.writeLock().unlock();
		}
	
		// If the device is not blank (empty), connect it again over the matching method.
		if (!device.isBlank() && afterDataLayer != null && afterConnMethod != null) {
			return onDeviceConnected(afterConnMethod, device, afterDataLayer);
		}
	
		return false;
	}

	/**
	 * Accepts the connection only when the method's type name equals the name at
	 * lastConnectedIndex + 1. Otherwise nothing is stored and no listener runs, but true is still
	 * returned. Example: names [A, B] with lastConnectedIndex 0 and method B fills slot 1, which
	 * is methodCount - 1, so the scenario becomes complete.
	 */
	private boolean onDeviceAdded(ConnectionMethod method, PeerDevice device, IMCSDataLayer dataLayer) {
		MCSLogger.logInfo("ConnectionScenario", "onDeviceConnected(): ");
		boolean res = true;
	
		int i;
		int added = -1;
		
		try
		{
			// lock the class
			lock.writeLock().lock();
			// Capture the index under the write lock. The slot this call filled, if any, is kept
			// in added.
			i = lastConnectedIndex;
			
			// i < methodCount - 1 rejects every call once all slots are filled, and with zero
			// methods it rejects every call.
			if (i < methodCount - 1 && method.getTypeName().equals(methodNames.get(i + 1))) {

				methods.set(++lastConnectedIndex, method);
				devices.set(lastConnectedIndex, device);
				dataLayers.set(lastConnectedIndex, dataLayer);
				added = lastConnectedIndex;
				if (added == methodCount - 1) {
					complete = true;
				}
			}
		}
		finally
		{
			// unlock the class
			lock.writeLock().unlock();
		}

		// Listeners run while the read lock is held, so writers wait until they return. A read
		// lock cannot be upgraded to a write lock, so a listener must not call back into a method
		// here that takes the write lock on the same thread.
		try
		{
			// lock the class
			lock.readLock().lock();
			
			if (added > -1) {
				for(IConnectionScenarioNotification listener : (List<IConnectionScenarioNotification>) listeners) {
					listener.onDeviceAdded(this, method, device, dataLayer, added);
				}
				if (added == methodCount - 1) {
					// The scenario is complete!
					
					// notify the listeners
					for(IConnectionScenarioNotification listener : (List<IConnectionScenarioNotification>) listeners) {
						listener.onScenarioComplete(this, method, device, dataLayer);
					}
				}
			}
		}
		finally
		{
			// unlock the class
			lock.readLock().unlock();
		}			
		return res;
	}

	@Override
	public boolean onDeviceConnected(ConnectionMethod method, PeerDevice device,
			IMCSDataLayer dataLayer) {
		return onDeviceAdded(method, device, dataLayer);
	}
	/**
	 * Adding the same listener twice has no effect.
	 */
	void addScenarioListener(IConnectionScenarioNotification listener) {
		if (!listeners.contains(listener)) { 
			listeners.add(listener);
		}
	}
	
	void removeScenarioListener(IConnectionScenarioNotification listener) {
		listeners.remove(listener);
	}
	/**
	 * Finds the first filled slot whose name equals the disconnected method's type name, then
	 * clears that slot and every later one. If nothing matches, i ends at lastConnectedIndex + 1
	 * and the count is 0. Example: lastConnectedIndex 2 with a match at 1 gives a count of 2 and a
	 * new lastConnectedIndex of 0.
	 */
	@Override
	public void onDeviceDisconnected(ConnectionMethod method,
			PeerDevice device) {
		MCSLogger.logInfo("ConnectionScenario", "onDeviceDisconnected(): ");
		List removedDevices = new ArrayList();
		List removedMethods = new ArrayList();
		List removedLayers = new ArrayList();
		
		int lastRemovedIndex = 0;
		int methodsRemovedCount = 0;
		// index passed to the listeners: the last connected index before the removal
		int previousLastIndex = 0;
		
		try
		{
			// lock the class
			lock.writeLock().lock();
			
			// Reset complete state of the scenario, if any of the methods belonging to the scenario has been disconnected
			if (lastConnectedIndex > -1) {
				int i;
				for (i = 0; i <= lastConnectedIndex; i++) {
					if (method.getTypeName().equals(methodNames.get(i))) {
						complete = false;
						break;
					}
				}

				lastRemovedIndex = i;
				previousLastIndex = lastConnectedIndex;

				methodsRemovedCount = lastConnectedIndex - lastRemovedIndex + 1;
				
				for (i = lastRemovedIndex; i <= lastConnectedIndex; i++) {
				
					removedDevices.add(devices.get(i));
					removedMethods.add(methods.get(i));
					removedLayers.add(dataLayers.get(i));
					
					devices.set(i, new PeerDevice());
					dataLayers.set(i, null);
					methods.set(i, null);
				}

				lastConnectedIndex = lastConnectedIndex - methodsRemovedCount;
			}
		}
		finally {
			
			// unlock the class
			lock.writeLock().unlock();
		}

		// Removed entries from the last one down to index 1 are reported and reconnected through
		// connectInternal unless the manager reports the device in use. Entry 0, the disconnected
		// method's own slot, is reported afterwards and is not reconnected. Every report passes
		// previousLastIndex.
		for (int i = methodsRemovedCount-1; i > 0; i--) {
			for(IConnectionScenarioNotification listener : (List<IConnectionScenarioNotification>) listeners) {
				listener.onDeviceRemoved(this, (ConnectionMethod) removedMethods.get(i), (PeerDevice) removedDevices.get(i), (IMCSDataLayer) removedLayers.get(i), previousLastIndex);
			}
			if (!connectionManager.isDeviceUsed((PeerDevice) removedDevices.get(i))) {
				((ConnectionMethod)removedMethods.get(i)).connectInternal((PeerDevice) removedDevices.get(i));
			}
		}
		if (methodsRemovedCount > 0) {
			for(IConnectionScenarioNotification listener : (List<IConnectionScenarioNotification>) listeners) {
				listener.onDeviceRemoved(this, (ConnectionMethod) removedMethods.get(0), (PeerDevice) removedDevices.get(0), (IMCSDataLayer) removedLayers.get(0), previousLastIndex);
			}
		}
	}

	@Override
	public void onDeviceConnectFailed(ConnectionMethod method,
			PeerDevice device, EConnectionResult result) {
		MCSLogger.logInfo("ConnectionScenario", "onDeviceConnectFailed(): ");
		
	}
	
	private int priority;
	
	private String name;
	private ConnectionManager connectionManager;
	/**
	 * Highest filled slot; slots 0 through this index are filled, and -1 means none.
	 */
	private int lastConnectedIndex;
	private int methodCount;
	private boolean complete;
	
	/**
	 * Ordered method type names. removeDevice also compares device ids against these names.
	 */
	private List methodNames;

	private List devices;
	private List dataLayers;
	private List methods;
	
	/**
	 * Guards the slot lists, lastConnectedIndex and complete, but not the listener list.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	private List listeners = new ArrayList();
}
