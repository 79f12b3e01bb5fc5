package com.solrelio.wrapped.weblink.core;

import java.util.HashMap;

/**
 * Application catalog: a map plus short counts of active and total entries.
 */
public class AppCatalog
{
	public static class ApplicationCatalogFlags
	{
	}
	
	
	// the catalog of applications and their application info
	private final HashMap applications = new HashMap<>();

	// the number of active applications
	private short activeCount = 0;
	
	// the total number of applications
	private short totalCount = 0;


}
