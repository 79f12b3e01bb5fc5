/*
 * Empty abstract class with no members, so it cannot be instantiated.
 */
package com.bosch.myspin.serversdk;

@SuppressWarnings("unused")
public abstract class SdkMarkerV0 {
}
