/*
 * Multipoint layer callbacks; dispatchers stop at the first onDataReceived returning true, while
 * onLayerCreated reaches every listener.
 */
package com.solrelio.wrapped.mcs.common;

public interface IMCSMultiPointLayerNotification
	{
        boolean onDataReceived(IMCSMultiPointLayer pPointLayer, IMCSConnectionAddress pAddressA, IMCSConnectionAddress pAddressB, byte[] pData);
        void onLayerCreated(IMCSDataLayer pNewLayer, IMCSConnectionAddress pAddressA, IMCSConnectionAddress pAddressB);
	}
