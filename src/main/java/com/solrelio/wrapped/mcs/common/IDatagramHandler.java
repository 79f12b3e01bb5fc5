/*
 * Empty marker interface with no methods, implemented by MCSMultiPointSwitcher.
 */
package com.solrelio.wrapped.mcs.common;

public interface IDatagramHandler
	{

	}
