package com.bosch.myspin.serversdk;

/**
 * {@link VirtualDisplayCapturer.DisplayManagerProvider} bound to a {@link DisplayHandlerFactory}.
 */
final class CallbackAdapter implements VirtualDisplayCapturer.DisplayManagerProvider {
    /**
     * Keeps the factory that created it. The class adds no behavior of its own.
     */
    final DisplayHandlerFactory owner;

    CallbackAdapter(DisplayHandlerFactory owner) {
        this.owner = owner;
    }
}
