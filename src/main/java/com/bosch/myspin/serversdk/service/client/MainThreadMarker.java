package com.bosch.myspin.serversdk.service.client;

import androidx.annotation.MainThread;

/**
 * Marks implementors as have to be called from main thread
 */
@MainThread
interface MainThreadMarker {

}
