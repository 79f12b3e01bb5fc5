/*
 * Callback for a finished resolution; the address argument may be null.
 */
package com.solrelio.wrapped.mcs.common;

public interface IResolveAddressCompletedNotification
	{
        void onAddressResolved(int nServiceId, String hint, IMCSConnectionAddress resolvedAddressOrNull);
	}
