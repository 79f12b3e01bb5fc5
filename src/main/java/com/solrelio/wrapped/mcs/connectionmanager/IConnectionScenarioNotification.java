/*
 * Events a ConnectionScenario sends to its listeners: a slot filled, a slot cleared, and
 * completion after the last slot's onDeviceAdded. ConnectionScenario ignores the boolean results.
 */
package com.solrelio.wrapped.mcs.connectionmanager;

import com.solrelio.wrapped.mcs.common.IMCSDataLayer;

/** Interface for connection scenario event listeners */
public interface IConnectionScenarioNotification {
	
	boolean onDeviceAdded(ConnectionScenario scenario, ConnectionMethod method, PeerDevice device, IMCSDataLayer layer, int index);
	boolean onDeviceRemoved(ConnectionScenario scenario, ConnectionMethod method, PeerDevice device, IMCSDataLayer layer, int index);
	void onScenarioComplete(ConnectionScenario scenario, ConnectionMethod method, PeerDevice device, IMCSDataLayer layer);
}
