/*
 * A callback contract with one no-argument query that returns a boolean. It lets one process ask
 * another to evaluate a condition: IPermissionManager passes an IPredicate as a binder so the
 * serving side can call back into the caller. Stub.asInterface yields the local object or a Proxy,
 * and the Proxy blocks on a synchronous transact.
 */
package com.solrelio.weblink.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPredicate extends IInterface {
    /**
     * Every call from another process blocks the calling thread until the implementing side
     * returns.
     */
    boolean evaluate();

    public abstract static class Stub extends Binder implements IPredicate {
        private static final String DESCRIPTOR = "com.solrelio.weblink.service.interfaces.IPredicate";
        static final int TRANSACTION_evaluate = 1;

        public Stub() {
            this.attachInterface(this, "com.solrelio.weblink.service.interfaces.IPredicate");
        }

        public static IPredicate asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface("com.solrelio.weblink.service.interfaces.IPredicate");
            // A null binder gives null, a local Stub gives itself, and any other binder gives a
            // new Proxy.
            return iin != null && iin instanceof IPredicate ? (IPredicate)iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
            case TRANSACTION_evaluate:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPredicate");
                // Runs on the thread that received the transaction; the result is then encoded as
                // 1 or 0.
                boolean _result = this.evaluate();
                reply.writeNoException();
                reply.writeInt(_result?1:0);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
            // A call with this code gets only the descriptor string in its reply.
            case 1598968902:
                reply.writeString("com.solrelio.weblink.service.interfaces.IPredicate");
                return true;
            }
        }

        // Client-side proxy that marshals calls to the remote binder.
        private static class Proxy implements IPredicate {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean evaluate() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_evaluate, data, reply, 0);
                    // Rethrows an exception that the serving side wrote into the reply header
                    // before the result is read.
                    reply.readException();
                    // Any nonzero int counts as true, matching the 1-or-0 encoding in onTransact.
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
