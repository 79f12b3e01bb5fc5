package com.bosch.myspin.serversdk;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.AnyThread;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * The reading methods invoked on instances of this reader are MT-safe.
 */
@AnyThread
public final class MySpinStateReader {

    /**
     * @param context     the calling context
     * @param packageName the name of the provider package
     * @return the current mySPIN state provided by the package, or -1 if it could not be read
     */
    public final int getMySpinState(final Context context, final String packageName) {
        int returnState = -1;
        ContentResolver cr = context.getContentResolver();
        // When there is no resolver, the method returns -1 without validating the package name.
        if (cr != null) {
            if (packageName == null || packageName.isEmpty()) {
                throw new IllegalArgumentException("package name must not be null or empty!");
            }
            Uri query = Uri.parse("content://$packageName$.service.state".replace("$packageName$", packageName));
            Logger.logDebug(Logger.LogComponent.MySpinProtocol, "getMySpinState " + query);

            ContentProviderClient client = null;
            Bundle response = null;
            try {
                // The call returns null when no provider exists for the authority, and the result
                // then stays -1.
                client = cr.acquireContentProviderClient(query);
                if (client != null) {
                    response = client.call("GET_MYSPIN_SERVICE_STATE", null, null);
                }
            } catch (RemoteException e) {
                Logger.logWarning(Logger.LogComponent.MySpinProtocol, "getMySpinState Remote Exception: " + e.getMessage());
            } finally {
                if (client != null) {
                    // The release happens in finally, so a RemoteException does not leak the
                    // provider client.
                    client.release();
                }
            }

            if (response != null) {
                // If the key is missing from the response, Bundle.getInt returns 0 rather than -1.
                returnState = response.getInt("com.bosch.myspin.EXTRA_MYSPIN_STATE");
            }
        }
        return returnState;
    }
}
