package com.solrelio.wrapped.weblink.core;

/**
 * Groups the property type enum and the PropertyID holder class.
 */
public class AppProperty
{
	// the possible application property types
	static public enum PropertyType
	{
		STRING,
		INTEGER,
		SHORT,
		BYTE,
		BINARY
	}

	// the ID of the property
	static public class PropertyID
	{
		
	}
}
