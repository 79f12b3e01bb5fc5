/*
 * Defines a cross-process contract for granting, denying, revoking and querying permissions keyed
 * by a string and an int code, together with the Stub that receives calls and the Proxy that sends
 * them. A client calls Stub.asInterface on a binder: inside the same process it gets the
 * implementing object itself, otherwise a Proxy that writes the descriptor token and the arguments
 * into a Parcel and sends it with transact. The Stub's onTransact checks the token, reads the
 * arguments in the same order and calls the matching abstract method. Methods with no result are
 * sent one-way; the query methods block for a reply.
 */
package com.solrelio.weblink.service.interfaces;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The methods declare no RemoteException, so the Proxy has to wrap binder failures in an unchecked
 * RuntimeException, and callers get no compile-time warning that a call can fail.
 */
public interface IPermissionManager extends IInterface {
    /**
     * The Proxy sends this one-way, so the call returns once it is queued, and the caller never
     * learns whether the service applied it or threw; the same holds for every void method here.
     */
    void grantPermission(String permission, int code);

    /**
     * The predicate crosses as a binder, so the serving side can call evaluate back into the
     * caller's process; a null predicate travels as a null binder and arrives as null.
     */
    void requestPermissionIf(String permission, String description, int code, IPredicate predicate);

    /**
     * The Proxy calls this synchronously: the caller's thread blocks until the serving process has
     * returned the int.
     */
    int getPermissionLevel(String permission);

    void clearPermissions();

    void revokePermission(String permission, int code);

    /**
     * The intent may be null; the Proxy sends a presence flag so the Stub can hand null through
     * unchanged.
     */
    void startPermissionActivity(Intent intent, IPredicate predicate, int requestCode);

    void registerResultReceiver(IPermissionResultReceiver receiver);

    void unregisterResultReceiver(IPermissionResultReceiver receiver);

    /**
     * The boolean result crosses as an int, 1 for true and 0 for false.
     */
    boolean isGranted(int code);

    boolean hasPermissionString(String permission);

    void removePermissionRequest(int requestId);

    void cancelRequest(int requestId);

    boolean isEnabled(int code);

    int getPermissionCode(String permission);

    int getPermissionState(String permission);

    void denyPermission(String permission, int code);

    void requestPermissionOnce(String permission, String description, int code, IPredicate predicate);

    /**
     * Extend this in the serving process and implement the interface methods; the Binder base
     * calls onTransact for each incoming call.
     */
    public abstract static class Stub extends Binder implements IPermissionManager {
        /**
         * The Proxy writes this token ahead of every call, and the Stub checks it against the same
         * string with enforceInterface, which throws a SecurityException if the two differ.
         */
        private static final String DESCRIPTOR = "com.solrelio.weblink.service.interfaces.IPermissionManager";
        /**
         * Each code selects one method on the receiving side, and both sides of a call must use
         * the same number for the same method. The 17 codes run from 1 to 17 with no gaps.
         */
        static final int TRANSACTION_cancelRequest = 12;
        static final int TRANSACTION_clearPermissions = 4;
        static final int TRANSACTION_denyPermission = 16;
        static final int TRANSACTION_getPermissionCode = 14;
        static final int TRANSACTION_getPermissionLevel = 3;
        static final int TRANSACTION_getPermissionState = 15;
        static final int TRANSACTION_grantPermission = 1;
        static final int TRANSACTION_hasPermissionString = 10;
        static final int TRANSACTION_isEnabled = 13;
        static final int TRANSACTION_isGranted = 9;
        static final int TRANSACTION_registerResultReceiver = 7;
        static final int TRANSACTION_removePermissionRequest = 11;
        static final int TRANSACTION_requestPermissionIf = 2;
        static final int TRANSACTION_requestPermissionOnce = 17;
        static final int TRANSACTION_revokePermission = 5;
        static final int TRANSACTION_startPermissionActivity = 6;
        static final int TRANSACTION_unregisterResultReceiver = 8;

        public Stub() {
            // Registers this object under the descriptor, so that queryLocalInterface in
            // asInterface returns it when the caller is in the same process.
            this.attachInterface(this, "com.solrelio.weblink.service.interfaces.IPermissionManager");
        }

        /**
         * Returns null for a null binder. If the binder is a local Stub, its calls are direct Java
         * calls with no Parcel. Any other binder gets a new Proxy on each call.
         */
        public static IPermissionManager asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            return iin != null && iin instanceof IPermissionManager ? (IPermissionManager)iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // Returning itself means that writeStrongBinder on a local Stub passes this very
            // object to the other process.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Declared once because all the cases of a switch share one scope, and several cases
            // read a permission string into it.
            String permission;
            // The default branch comes before the last case, which has no effect in Java: the
            // matching case is chosen by value, not by position.
            switch(code) {
            case TRANSACTION_cancelRequest:
                // The interface token is the first thing the Proxy writes, so it must be consumed
                // before any argument is read, or every later read would be shifted.
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                this.cancelRequest(data.readInt());
                // No reply is written here because the Proxy sends this call one-way with a null
                // reply Parcel; the same holds for every case that returns without writing.
                return true;
            case TRANSACTION_clearPermissions:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                this.clearPermissions();
                return true;
            case TRANSACTION_denyPermission:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                permission = data.readString();
                int denyCode = data.readInt();
                this.denyPermission(permission, denyCode);
                return true;
            case TRANSACTION_getPermissionCode:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                permission = data.readString();
                int permissionCode = this.getPermissionCode(permission);
                // The Proxy calls readException before readInt, so the no-exception header must
                // come first. Without it the Proxy would misread the result.
                reply.writeNoException();
                reply.writeInt(permissionCode);
                return true;
            case TRANSACTION_getPermissionLevel:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                permission = data.readString();
                int level = this.getPermissionLevel(permission);
                reply.writeNoException();
                reply.writeInt(level);
                return true;
            case TRANSACTION_getPermissionState:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                permission = data.readString();
                int state = this.getPermissionState(permission);
                reply.writeNoException();
                reply.writeInt(state);
                return true;
            case TRANSACTION_grantPermission:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                permission = data.readString();
                int grantCode = data.readInt();
                this.grantPermission(permission, grantCode);
                return true;
            case TRANSACTION_hasPermissionString:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                permission = data.readString();
                boolean hasPermission = this.hasPermissionString(permission);
                reply.writeNoException();
                // Encoded as 1 or 0; the Proxy treats any nonzero int as true.
                reply.writeInt(hasPermission?1:0);
                return true;
            case TRANSACTION_isEnabled:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                int enabledCode = data.readInt();
                boolean enabled = this.isEnabled(enabledCode);
                reply.writeNoException();
                reply.writeInt(enabled?1:0);
                return true;
            case TRANSACTION_isGranted:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                int grantedCode = data.readInt();
                boolean granted = this.isGranted(grantedCode);
                reply.writeNoException();
                reply.writeInt(granted?1:0);
                return true;
            case TRANSACTION_registerResultReceiver:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                // A receiver from another process arrives as a binder and becomes a Proxy through
                // asInterface; one from this process comes back as the original object.
                IPermissionResultReceiver receiverToRegister = com.solrelio.weblink.service.interfaces.IPermissionResultReceiver.Stub.asInterface(data.readStrongBinder());
                this.registerResultReceiver(receiverToRegister);
                return true;
            case TRANSACTION_removePermissionRequest:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                int requestToRemove = data.readInt();
                this.removePermissionRequest(requestToRemove);
                return true;
            case TRANSACTION_requestPermissionIf:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                // The reads follow the Proxy's write order exactly (permission, description, code,
                // predicate binder); changing the order on one side alone would give the wrong
                // values to the wrong arguments.
                permission = data.readString();
                String ifDescription = data.readString();
                int ifCode = data.readInt();
                IPredicate ifPredicate = com.solrelio.weblink.service.interfaces.IPredicate.Stub.asInterface(data.readStrongBinder());
                this.requestPermissionIf(permission, ifDescription, ifCode, ifPredicate);
                return true;
            case TRANSACTION_requestPermissionOnce:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                permission = data.readString();
                String onceDescription = data.readString();
                int onceCode = data.readInt();
                IPredicate oncePredicate = com.solrelio.weblink.service.interfaces.IPredicate.Stub.asInterface(data.readStrongBinder());
                this.requestPermissionOnce(permission, onceDescription, onceCode, oncePredicate);
                return true;
            case TRANSACTION_revokePermission:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                permission = data.readString();
                int revokeCode = data.readInt();
                this.revokePermission(permission, revokeCode);
                return true;
            case TRANSACTION_startPermissionActivity:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                Intent intent = null;
                // The Proxy writes 1 followed by the intent, or 0 alone. With a null intent the
                // flag reads 0, createFromParcel is skipped, and the next read is the predicate
                // binder.
                if(0 != data.readInt()) {
                    intent = Intent.CREATOR.createFromParcel(data);
                }

                IPredicate activityPredicate = com.solrelio.weblink.service.interfaces.IPredicate.Stub.asInterface(data.readStrongBinder());
                int requestCode = data.readInt();
                this.startPermissionActivity(intent, activityPredicate, requestCode);
                return true;
            case TRANSACTION_unregisterResultReceiver:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
                IPermissionResultReceiver receiverToUnregister = com.solrelio.weblink.service.interfaces.IPermissionResultReceiver.Stub.asInterface(data.readStrongBinder());
                this.unregisterResultReceiver(receiverToUnregister);
                return true;
            default:
                // Codes not handled here go to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
            // A call with this code gets only the descriptor string in its reply. There is no
            // interface check and no exception header.
            case 1598968902:
                reply.writeString("com.solrelio.weblink.service.interfaces.IPermissionManager");
                return true;
            }
        }

        // Client-side proxy that marshals calls to the remote binder.
        private static class Proxy implements IPermissionManager {
            /**
             * The binder of the serving object, through which every call made by this Proxy
             * travels.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped binder, so passing this Proxy into another binder call sends
                // the original service binder and does not wrap it a second time.
                return this.remote;
            }

            @Override
            public void grantPermission(String permission, int code) {
                // The Parcel comes from a shared pool; the finally block recycles it whether
                // transact succeeds or throws, and it must not be touched after that.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(permission);
                    data.writeInt(code);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting, so the
                    // serving side can neither return a result nor report an exception.
                    this.remote.transact(TRANSACTION_grantPermission, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // RemoteException is checked but the interface method cannot declare it, so it
                    // is rethrown as an unchecked RuntimeException.
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void requestPermissionIf(String permission, String description, int code, IPredicate predicate) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(permission);
                    data.writeString(description);
                    data.writeInt(code);
                    // A null predicate is sent as a null binder, which the Stub's asInterface
                    // turns back into null.
                    data.writeStrongBinder(predicate != null ? predicate.asBinder() : null);
                    this.remote.transact(TRANSACTION_requestPermissionIf, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int getPermissionLevel(String permission) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(permission);
                    // Flags 0 make the call synchronous: transact returns only after the serving
                    // process has filled in the reply.
                    this.remote.transact(TRANSACTION_getPermissionLevel, data, reply, 0);
                    // Rethrows any exception that the serving side wrote into the reply header, so
                    // that no int is read from a failed call.
                    reply.readException();
                    // The int is read before the finally block runs, so the reply is recycled only
                    // after its value has been taken.
                    return reply.readInt();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void clearPermissions() {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_clearPermissions, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void revokePermission(String permission, int code) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(permission);
                    data.writeInt(code);
                    this.remote.transact(TRANSACTION_revokePermission, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void startPermissionActivity(Intent intent, IPredicate predicate, int requestCode) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A presence flag, 1 or 0, is written first. This lets the Stub tell a null
                    // intent from a real one before it reads any intent data.
                    if(intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The predicate binder and the request code are written after the intent, the
                    // same order the Stub reads them in.
                    data.writeStrongBinder(predicate != null ? predicate.asBinder() : null);
                    data.writeInt(requestCode);
                    this.remote.transact(TRANSACTION_startPermissionActivity, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void registerResultReceiver(IPermissionResultReceiver receiver) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The receiver crosses as a binder, so later results can be delivered back
                    // into the caller's process through it.
                    data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerResultReceiver, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void unregisterResultReceiver(IPermissionResultReceiver receiver) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Unregistering sends the receiver's binder again; matching it against the one
                    // registered earlier is left to the implementing class.
                    data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
                    this.remote.transact(TRANSACTION_unregisterResultReceiver, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean isGranted(int code) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    this.remote.transact(TRANSACTION_isGranted, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true, matching the Stub's 1-or-0 encoding.
                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasPermissionString(String permission) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(permission);
                    this.remote.transact(TRANSACTION_hasPermissionString, data, reply, 0);
                    reply.readException();
                    // Same blocking pattern as isGranted, but keyed by the permission string
                    // instead of the code.
                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removePermissionRequest(int requestId) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(requestId);
                    // One-way, like cancelRequest below: the request id is sent and the caller
                    // does not wait.
                    this.remote.transact(TRANSACTION_removePermissionRequest, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void cancelRequest(int requestId) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(requestId);
                    this.remote.transact(TRANSACTION_cancelRequest, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean isEnabled(int code) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    this.remote.transact(TRANSACTION_isEnabled, data, reply, 0);
                    reply.readException();
                    // Decoded the same way as isGranted: any nonzero int is true.
                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPermissionCode(String permission) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(permission);
                    this.remote.transact(TRANSACTION_getPermissionCode, data, reply, 0);
                    reply.readException();
                    // Returns the int exactly as the serving side produced it; the range of valid
                    // codes is not checked here.
                    return reply.readInt();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPermissionState(String permission) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(permission);
                    this.remote.transact(TRANSACTION_getPermissionState, data, reply, 0);
                    reply.readException();
                    // Same synchronous exchange as getPermissionLevel, using its own transaction
                    // code.
                    return reply.readInt();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void denyPermission(String permission, int code) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(permission);
                    data.writeInt(code);
                    // One-way, with the same field order as grantPermission and revokePermission:
                    // the string, then the code.
                    this.remote.transact(TRANSACTION_denyPermission, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void requestPermissionOnce(String permission, String description, int code, IPredicate predicate) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(permission);
                    data.writeString(description);
                    data.writeInt(code);
                    // Uses the same layout as requestPermissionIf, but a different transaction
                    // code, so the Stub calls requestPermissionOnce.
                    data.writeStrongBinder(predicate != null ? predicate.asBinder() : null);
                    this.remote.transact(TRANSACTION_requestPermissionOnce, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
