package com.solrelio.wrapped.mcs.common;

/**
 * MCS user can implement this interface and pass it to the layers of the library to be notified about events from it.
 * the onConnectionClosed method is called if the connection is closed. The calling layer must be passed
 * as parameter.
 */
public interface IMCSConnectionClosedNotification
	{
		/**
		 * MCSDataLayerBase may call this on a separate thread for listeners added after close.
		 */
		void onConnectionClosed(IMCSDataLayer layer);
	}
