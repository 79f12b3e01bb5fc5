package com.solrelio.wrapped.mcs.connectionmanager;

/** This interface should be implemented by all classes that
 * want to receive events about device scanning.
 */
public interface IDeviceScanningNotification {
	
	/**
	 * Called by a plugin when a new device is available.
	 * @param peer The device.
	 * @return true to accept the notification, false to reject it.
	 */
	boolean onDeviceFound(PeerDevice peer);
	
	/**
	 * Called by a plugin when a device is lost.
	 * @param peer The device.
	 */
	void onDeviceLost(PeerDevice peer);
	
	/**
	 * Called by the plugin to indicate that a scan has started.
	 * @param pluginId The id of the plugin that sent the notification.
	 * @return true to accept the notification, false to reject it.
	 */
	boolean onScanStarted(String pluginId);
	
	/**
	 * Called by the plugin when the scan failed.
	 * @param pluginId The id of the plugin that sent the notification.
	 */
	void onScanFailed(String pluginId);	
	
};
