/*
 * A notification interface for virtual connection handlers; it declares no methods.
 */
package com.solrelio.wrapped.weblink.core;

public interface IWLVirtualConnectionHandlerNotification 
{
}
