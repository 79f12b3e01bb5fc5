/*
 * Single callback delivering a datagram buffer with provider id, address and index.
 */
package com.solrelio.wrapped.mcs.common;

public interface IDatagramReceiver
	{
		void receiveDatagram(int nProviderId, IMCSConnectionAddress address, byte[] buffer, int index);
	}
