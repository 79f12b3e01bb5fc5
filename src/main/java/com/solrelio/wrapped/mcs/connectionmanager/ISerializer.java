/*
 * Marker interface with no methods to implement.
 */
package com.solrelio.wrapped.mcs.connectionmanager;

public interface ISerializer {
}
