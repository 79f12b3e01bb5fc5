/*
 * Declares an empty final class with no fields or methods.
 */
package com.solrelio.wlmediamanager;

public final class WLAudioManagerInterfaceRevisions {
}
