package com.solrelio.wrapped.mcs.common;

/**
 * interface for compression control for a MCSDataProcessor
 */
public interface IMCSCompressionControl
	{
	}
