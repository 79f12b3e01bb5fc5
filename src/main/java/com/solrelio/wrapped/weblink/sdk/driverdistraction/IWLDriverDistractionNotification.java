/*
 * Callback through which apps receive driver restriction level changes as enum values.
 */
package com.solrelio.wrapped.weblink.sdk.driverdistraction;

public interface IWLDriverDistractionNotification
{
	void onRestrictionLevelChanged(EDriverRestrictionLevel level);
}
