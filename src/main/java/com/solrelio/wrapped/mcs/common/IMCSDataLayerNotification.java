package com.solrelio.wrapped.mcs.common;

/**
 * Users of MCS can implement this interface to get notifications from the library
 */
public interface IMCSDataLayerNotification extends IMCSConnectionClosedNotification
	{
		/**
		 * Listeners also receive onConnectionClosed, which is inherited from the parent interface.
		 */
		void onDataAvailable(IMCSDataLayer layer);
	}
