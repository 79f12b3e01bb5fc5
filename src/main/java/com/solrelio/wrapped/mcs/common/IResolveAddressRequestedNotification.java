/*
 * Resolve request callback; the switcher returns true if any listener does.
 */
package com.solrelio.wrapped.mcs.common;

public interface IResolveAddressRequestedNotification
	{
        boolean onResolveAddressRequested(IResolveAddress pResolver, int nServiceId, String hint);
	}
