/*
 * Empty abstract class, declaring no members and no constructors of its own.
 */
package com.bosch.myspin.serversdk;

public abstract class SdkMarkerX0 {
}
