package com.bosch.myspin.serversdk;

/**
 * Empty implementation of {@link VirtualDisplayCapturer.CaptureSettings}.
 */
final class DefaultCallback implements VirtualDisplayCapturer.CaptureSettings {

}
