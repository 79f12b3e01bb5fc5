package com.bosch.myspin.serversdk;

/**
 * Marker interface.
 */
public interface Marker {

}
