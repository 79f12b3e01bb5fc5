/*
 * Incoming-connection callbacks; the switcher asks listeners in turn until acceptConnection
 * returns a non-null address.
 */
package com.solrelio.wrapped.mcs.common;

public interface IConnectionListenerNotification
	{
		IMCSConnectionAddress acceptConnection(IMCSConnectionAddress address, int connectionCode, IConnectionReceiver receiver);
		void onConnectionClosed(IMCSConnectionAddress address);
	}
