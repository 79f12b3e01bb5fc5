package com.solrelio.wrapped.mcs.common;

/**
 * MCS user can implement this interface and pass it to the layers of the library to be notified about events from it.
 * the onConnectionClosed() callback is called if the connection is closed and the onDataAvailable callback is 
 * called if there is new data that needs to be handled on the calling layer
 */

public interface IMCSConnectionOpenNotification extends IMCSDataLayerNotification
	{
	}
