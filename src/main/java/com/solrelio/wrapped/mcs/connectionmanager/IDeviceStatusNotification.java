package com.solrelio.wrapped.mcs.connectionmanager;

import com.solrelio.wrapped.mcs.common.IMCSDataLayer;

/** This interface should be implemented by all classes that want 
	to receive events about devices and their status change.
 */
public interface IDeviceStatusNotification {
	
	 /**
	  * Called when a device is available for connection.
	  * @return true to accept the notification, false to reject it.
	  */
	boolean onDeviceAvailable(PeerDevice peer);

	 /**
	  * Called when a device is connected. 
	  * @return true to accept the notification, false to reject it.
	  */
	boolean onDeviceConnected(PeerDevice peer, IMCSDataLayer layer);
	 
	 /**
	  * Called when a device is lost
	  */
	void onDeviceLost(PeerDevice peer);  

	 /**
	  * Called during connection to a device.
	  */
	void onConnectResult(PeerDevice peer, EConnectionResult result);
};
