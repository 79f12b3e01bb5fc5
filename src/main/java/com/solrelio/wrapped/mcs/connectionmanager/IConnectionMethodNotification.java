package com.solrelio.wrapped.mcs.connectionmanager;

import com.solrelio.wrapped.mcs.common.IMCSDataLayer;

/** This interface should be implemented by the class that 
 * will receive connection events from the connection method.
 */
public interface IConnectionMethodNotification {

	/**
	 * Called when a new device has been connected.
	 * @param method The connection method
	 * @param peer The device that has been connected
	 * @param dataLayer The data layer created over the connected device
	 * @return  false to refuse connection, true to accept it
	 */
	boolean onDeviceConnected(ConnectionMethod method, PeerDevice peer, IMCSDataLayer dataLayer);
	
	/**
	 * Called when a device has been disconnected.
	 * @param method The connection method
	 * @param peer The device that has been disconnected
	 */
	void onDeviceDisconnected(ConnectionMethod method, PeerDevice peer);

	/**
	 * Called when connection to a device failed.
	 * @param method The connection method
	 * @param peer The device
	 * @param result The connection error
	 */
	void onDeviceConnectFailed(ConnectionMethod method, PeerDevice peer, EConnectionResult result);
};
