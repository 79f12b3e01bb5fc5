/*
 * Defines a binder interface that carries a single command as a byte array, sent one-way to a
 * receiver. Stub.asInterface returns the local receiver when it lives in the same process, or
 * wraps the binder in a Proxy. The Proxy writes the interface token and the array, then transacts
 * with code 1 and no reply parcel. Stub.onTransact checks the token, rebuilds the array and passes
 * it to dispatchCommand.
 */
package com.solrelio.weblink.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWLAppServiceCommandReceiver extends IInterface {
    void dispatchCommand(byte data[]) throws RemoteException;

    abstract class Stub extends Binder implements IWLAppServiceCommandReceiver {
        public Stub() {
            attachInterface(this, "com.solrelio.weblink.service.interfaces.IWLAppServiceCommandReceiver");
        }

        public static IWLAppServiceCommandReceiver asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iin = iBinder.queryLocalInterface("com.solrelio.weblink.service.interfaces.IWLAppServiceCommandReceiver");
            // Any binder that is not already a local receiver of this type is wrapped, so calls on
            // the result cross the process boundary.
            return iin != null && iin instanceof IWLAppServiceCommandReceiver ? (IWLAppServiceCommandReceiver)iin : new Proxy(iBinder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case 1598968902:
                    // The descriptor query is answered without checking a token.
                    reply.writeString("com.solrelio.weblink.service.interfaces.IWLAppServiceCommandReceiver");
                    return true;
                case 1:
                    // A token naming another descriptor makes enforceInterface throw before the
                    // array is read.
                    data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppServiceCommandReceiver");
                    // No reply status is written, matching the proxy, which passes no reply
                    // parcel. A null array sent by the proxy arrives here as null.
                    this.dispatchCommand(data.createByteArray());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IWLAppServiceCommandReceiver {
            private IBinder remote;
            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void dispatchCommand(byte data[]) throws android.os.RemoteException {
                Parcel parcel = Parcel.obtain();

              try {
                  parcel.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IWLAppServiceCommandReceiver");
                  parcel.writeByteArray(data);
                  // Code 1 must match the case in onTransact. With no reply parcel, the call
                  // returns without waiting for dispatchCommand to run.
                  this.remote.transact(1, parcel, null, 1);
              } finally {
                    // Recycled in finally so the parcel is returned even when transact throws.
                    parcel.recycle();
                }
            }
        }
    }

}
