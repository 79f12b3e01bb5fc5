/*
 * Asks the car connection service for a shared memory region over a raw Binder transaction and
 * wraps it as a MemoryBuffer. The request carries only the interface token; the reply starts with
 * a status int, and only status 0 is followed by the SharedMemory parcelable. A non-zero status, a
 * RemoteException or a reply without memory all end in an IOException, so callers never receive
 * null.
 */
package com.bosch.myspin.serversdk;

import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SharedMemory;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.bosch.myspin.serversdk.utils.Logger;

import java.io.IOException;

@RequiresApi(api = Build.VERSION_CODES.O_MR1)
public final class SharedMemoryManager extends SdkLoggerHolder {
    private static final Logger.LogComponent LOG = Logger.LogComponent.ScreenCapturing;

    @NonNull
    public static MemoryBuffer requestSharedMemory(final IBinder carConnection) throws IOException {
        Logger.logDebug(LOG, "SharedMemoryManager/requestSharedMemoryFromService()");
        if (carConnection == null) {
            throw new IllegalArgumentException("Argument IBinder must no be null");
        }
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        SharedMemory memory = null;
        try {
            data.writeInterfaceToken("com.bosch.de." + "myspin.android.appsdk.service.ICarConnectionClient");
            // Code 4097 has to match what the service side handles; flags 0 make this a
            // synchronous call that fills reply before returning.
            carConnection.transact(4097, data, reply, 0);
            if (reply != null) {
                final int responseCode = reply.readInt();
                if (responseCode == 0) {
                    memory = reply.readParcelable(SharedMemory.class.getClassLoader());
                    Logger.logDebug(LOG, "SharedMemoryManager/requestSharedMemoryFromService: " +
                            " (AppSDK => Service) found ? " + (memory != null));
                } else {
                    throw new IOException("Reply content prefix error. Reply prefix: [" + responseCode + " ]");
                }
            } else {
                throw new IOException("Reply parcel is null");
    }
        } catch (final RemoteException e) {
            // The error is only logged; memory stays null and the check below turns it into an
            // IOException.
            Logger.logError(LOG, "SharedMemoryManager/requestSharedMemoryFromService. ", e);
        } finally {
            // Both parcels are recycled on every path, including the IOExceptions thrown above.
            if (reply != null) {
                reply.recycle();
            }
            data.recycle();
        }
        if (memory != null) {
            final int policyDenyWriteMapped = MemoryReaderWriterFactory.DEFAULT_FLAGS;
            return new MemoryReaderWriterFactory.SharedMemoryBuffer(memory);
        } else {
            throw new IOException("SharedMemory is null");
        }
    }
}
