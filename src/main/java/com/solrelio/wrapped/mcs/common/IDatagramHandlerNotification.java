/*
 * Callbacks for datagram size changes, receiver registration returning an int, and received-buffer
 * delivery.
 */
package com.solrelio.wrapped.mcs.common;

public interface IDatagramHandlerNotification
	{
		void onDatagramSizeChanged(int newSize);
		int registerDatagramReceiver(IMCSConnectionAddress address, IDatagramReceiver receiver);
		void onDatagramReceived(int id, IMCSConnectionAddress address, byte[] buffer, int index);
	}
