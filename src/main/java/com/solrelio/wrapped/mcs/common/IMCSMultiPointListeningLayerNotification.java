/*
 * Adds no methods; it only subtypes IMCSMultiPointLayerNotification.
 */
package com.solrelio.wrapped.mcs.common;

public interface IMCSMultiPointListeningLayerNotification extends IMCSMultiPointLayerNotification
	{

	}
