/*
 * Address resolver; MCSMultiPointSwitcher's implementation returns 0 and false.
 */
package com.solrelio.wrapped.mcs.common;

public interface IResolveAddress
	{
        int lookupAddressId(String text);
        boolean resolveAddress(int nServiceId, String hint, IMCSConnectionAddress address);
	}
