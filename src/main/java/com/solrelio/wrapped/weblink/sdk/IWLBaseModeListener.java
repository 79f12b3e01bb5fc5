package com.solrelio.wrapped.weblink.sdk;

/**
 * WebLink base mode listener.
 */
public interface IWLBaseModeListener 
{
}
