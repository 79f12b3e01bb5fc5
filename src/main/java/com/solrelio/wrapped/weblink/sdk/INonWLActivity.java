package com.solrelio.wrapped.weblink.sdk;

/**
 * Marker interface for non-WebLink activities.
 */
public interface INonWLActivity 
{
}
