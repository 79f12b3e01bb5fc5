/*
 * Defines a binder interface that delivers a notification as an app id string plus a byte array,
 * sent one-way to a handler. Stub.asInterface returns the local handler when it lives in the same
 * process, or wraps the binder in a Proxy. The Proxy writes the token, then the string, then the
 * array, and transacts with code 1 and no reply parcel. Stub.onTransact checks the token and reads
 * the string and the array back in that order before calling onNotification.
 */
package com.solrelio.weblink.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWLAppsServiceNotificationHandler extends IInterface {
    void onNotification(String appId, byte data[]) throws RemoteException;

    abstract class Stub extends Binder implements IWLAppsServiceNotificationHandler {
        public Stub() {
            attachInterface(this, "com.solrelio.weblink.service.interfaces.IWLAppsServiceNotificationHandler");
        }

        public static IWLAppsServiceNotificationHandler asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iin = iBinder.queryLocalInterface("com.solrelio.weblink.service.interfaces.IWLAppsServiceNotificationHandler");
            // Any binder that is not already a local handler of this type is wrapped in a Proxy.
            return (IWLAppsServiceNotificationHandler)(iin != null && iin instanceof IWLAppsServiceNotificationHandler? iin:new Proxy(iBinder));
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case 1598968902:
                    // The descriptor query is answered without a token check.
                    reply.writeString("com.solrelio.weblink.service.interfaces.IWLAppsServiceNotificationHandler");
                    return true;
                case 1:
                    // enforceInterface throws if the sender's token names a different descriptor,
                    // before any argument is read.
                    data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppsServiceNotificationHandler");
                    // Java evaluates arguments left to right, so readString runs before
                    // createByteArray, matching the proxy's write order; swapping them would
                    // misread the parcel. No reply status is written.
                    this.onNotification(data.readString(), data.createByteArray());
                    return true;
                default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IWLAppsServiceNotificationHandler {
            private IBinder remote;
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onNotification(String appId, byte data[]) throws android.os.RemoteException {
                Parcel parcel = Parcel.obtain();

              try {
                  parcel.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IWLAppsServiceNotificationHandler");
                  // The string must be written before the array, because the stub reads them in
                  // that order.
                  parcel.writeString(appId);
                  parcel.writeByteArray(data);
                  // Code 1 must match the case in onTransact; with no reply parcel the call does
                  // not wait for the handler.
                  this.remote.transact(1, parcel, null, 1);
              } finally {
                    parcel.recycle();
                }
            }
        }
    }
}
