/*
 * A one-method callback contract through which a serving process reports a result (request code,
 * result code and an optional Intent) back to a registered receiver and gets a boolean answer.
 * Stub.asInterface returns the local object inside the same process and a Proxy otherwise. The
 * Proxy writes the two ints and the Intent behind a presence flag, then blocks for the reply.
 * onTransact reads them in the same order, calls onPermissionResult and writes the boolean as 1 or
 * 0.
 */
package com.solrelio.weblink.service.interfaces;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPermissionResultReceiver extends IInterface {
    /**
     * The call is synchronous, so the sending thread blocks until the receiver returns its
     * boolean.
     */
    boolean onPermissionResult(int requestCode, int resultCode, Intent resultData);

    public abstract static class Stub extends Binder implements IPermissionResultReceiver {
        private static final String DESCRIPTOR = "com.solrelio.weblink.service.interfaces.IPermissionResultReceiver";
        static final int TRANSACTION_onPermissionResult = 1;

        public Stub() {
            this.attachInterface(this, "com.solrelio.weblink.service.interfaces.IPermissionResultReceiver");
        }

        public static IPermissionResultReceiver asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface("com.solrelio.weblink.service.interfaces.IPermissionResultReceiver");
            // Returns the local object when the receiver lives in the calling process, and a new
            // Proxy otherwise.
            return iin != null && iin instanceof IPermissionResultReceiver ? (IPermissionResultReceiver)iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
            case TRANSACTION_onPermissionResult:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionResultReceiver");
                // requestCode is read first and resultCode second, matching the Proxy's write
                // order.
                int _arg0 = data.readInt();
                int _arg1 = data.readInt();
                Intent _arg2 = null;
                // A flag of 0 means the Proxy sent no Intent, so resultData stays null. Any
                // nonzero flag means an Intent follows.
                if(0 != data.readInt()) {
                    _arg2 = Intent.CREATOR.createFromParcel(data);
                }

                boolean _result = this.onPermissionResult(_arg0, _arg1, _arg2);
                reply.writeNoException();
                // The no-exception header must come before the value, because the Proxy reads the
                // header first.
                reply.writeInt(_result?1:0);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
            // A call with this code gets only the descriptor string in its reply.
            case 1598968902:
                reply.writeString("com.solrelio.weblink.service.interfaces.IPermissionResultReceiver");
                return true;
            }
        }

        // Client-side proxy that marshals calls to the remote binder.
        private static class Proxy implements IPermissionResultReceiver {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean onPermissionResult(int requestCode, int resultCode, Intent resultData) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(requestCode);
                    data.writeInt(resultCode);
                    // With a null resultData only the 0 flag is written, and the Stub reads
                    // nothing more.
                    if(resultData != null) {
                        data.writeInt(1);
                        resultData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_onPermissionResult, data, reply, 0);
                    reply.readException();
                    // Any nonzero int in the reply counts as true.
                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
