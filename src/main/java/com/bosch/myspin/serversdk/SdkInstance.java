package com.bosch.myspin.serversdk;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;

import com.bosch.myspin.serversdk.service.client.ServiceClient;
import com.bosch.myspin.serversdk.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * Utility singleton class containing useful but potentially volatile methods of the sdk.
 */
@MainThread
public final class SdkInstance {
    /** The log tag */
    @SuppressWarnings("unused")
    private static final Logger.LogComponent logComponent = Logger.LogComponent.SDKMain;

    /**
     * @return instance of {@link SdkInstance}
     */
    @AnyThread
    public static synchronized SdkInstance getInstance() {
        // The holder class creates INSTANCE lazily, on first access. Class initialisation already
        // makes this creation thread-safe.
        return InstanceHolder.INSTANCE;
    }

    /**
     * A weak reference stops this singleton from keeping the ServiceClient alive. get() can
     * therefore return null at any time.
     */
    private WeakReference<ServiceClient> mSdkManagerInstance;

    /**
     * Default constructor.
     * Private: use getInstance instead.
     */
    private SdkInstance() {
        // The field is never null; only the referent may be.
        mSdkManagerInstance = new WeakReference<>(null);
    }

    /**
     * @param serviceClient instance of new {@link ServiceClient}
     */
    @AnyThread
    final void setServiceClient(final ServiceClient serviceClient) {
        mSdkManagerInstance = new WeakReference<>(serviceClient);
    }

    /**
     * instance holder for ThreadSafe singleton.
     */
    private static final class InstanceHolder {
        /** The instance */
        private static final SdkInstance INSTANCE = new SdkInstance();
    }
}
