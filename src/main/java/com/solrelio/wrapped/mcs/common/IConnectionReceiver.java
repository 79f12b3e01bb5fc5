/*
 * Single callback handing over both addresses and the connection's layers.
 */
package com.solrelio.wrapped.mcs.common;

public interface IConnectionReceiver
	{
		void onConnectionReceived(IMCSConnectionAddress thisAddress, IMCSConnectionAddress otherAddress,
								  IMCSDataLayer dataLayer, IMCSMultiPointLayer mpLayer);
	}
