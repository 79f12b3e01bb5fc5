/*
 * A callback contract with three calls, sent when a popup is shown, receives an int action, or is
 * dismissed. Each call carries at most one int. Stub.asInterface gives the local object inside the
 * same process and a Proxy otherwise. All three Proxy methods are synchronous even though they
 * return nothing: each sends with flags 0 and waits for a reply, and the Stub writes only an
 * exception header, which the Proxy checks with readException.
 */
package com.solrelio.weblink.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPopupNotification extends IInterface {
    /**
     * The caller blocks until the receiver has finished running this, unlike the one-way void
     * calls in IPermissionManager.
     */
    void onPopupShown();

    void onPopupAction(int action);

    void onPopupDismissed();

    public abstract static class Stub extends Binder implements IPopupNotification {
        private static final String DESCRIPTOR = "com.solrelio.weblink.service.interfaces.IPopupNotification";
        /**
         * The codes are numbered 1 to 3, and the remote side must assign the same number to each
         * method.
         */
        static final int TRANSACTION_onPopupAction = 1;
        static final int TRANSACTION_onPopupDismissed = 2;
        static final int TRANSACTION_onPopupShown = 3;

        public Stub() {
            // Registers this object under the descriptor, so asInterface finds it without a Proxy
            // in the same process.
            this.attachInterface(this, "com.solrelio.weblink.service.interfaces.IPopupNotification");
        }

        public static IPopupNotification asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface("com.solrelio.weblink.service.interfaces.IPopupNotification");
            return iin != null && iin instanceof IPopupNotification ? (IPopupNotification)iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
            case TRANSACTION_onPopupAction:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPopupNotification");
                // The action int is the only argument. It is passed through unchecked, so its
                // meaning is left to the implementation.
                int _arg0 = data.readInt();
                this.onPopupAction(_arg0);
                // Only the header is written because the method returns void. The Proxy still
                // waits for the header, so an exception the serving side wrote into it reaches the
                // caller.
                reply.writeNoException();
                return true;
            case TRANSACTION_onPopupDismissed:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPopupNotification");
                this.onPopupDismissed();
                reply.writeNoException();
                return true;
            case TRANSACTION_onPopupShown:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPopupNotification");
                this.onPopupShown();
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
            // A call with this code gets only the descriptor string in its reply, with no
            // interface check.
            case 1598968902:
                reply.writeString("com.solrelio.weblink.service.interfaces.IPopupNotification");
                return true;
            }
        }

        // Client-side proxy that marshals calls to the remote binder.
        private static class Proxy implements IPopupNotification {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped binder, so passing this Proxy on sends the original callback
                // binder.
                return this.remote;
            }

            @Override
            public void onPopupShown() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 and a non-null reply make this a blocking call, even though nothing
                    // is returned.
                    this.remote.transact(TRANSACTION_onPopupShown, data, reply, 0);
                    // Rethrows any exception the serving side wrote into the reply header;
                    // otherwise the method just returns.
                    reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPopupAction(int action) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The action is the only value written after the token, matching the single
                    // readInt in onTransact.
                    data.writeInt(action);
                    this.remote.transact(TRANSACTION_onPopupAction, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPopupDismissed() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Both Parcels are recycled in the finally block whether transact returns or
                    // throws.
                    this.remote.transact(TRANSACTION_onPopupDismissed, data, reply, 0);
                    reply.readException();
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
