/*
 * A cross-process contract for a service that is asked whether an event type is enabled, has event
 * receivers added and removed, receives MotionEvents, is enabled or disabled, and reports a name.
 * As in the other interfaces here, Stub.asInterface gives the local object or a Proxy. The Proxy
 * writes the descriptor and arguments, and onTransact reads them back in the same order. The
 * receiver, enable and disable calls are sent one-way with no reply; isEventEnabled, onTouchEvent
 * and getServiceName block until the reply arrives.
 */
package com.solrelio.weblink.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.MotionEvent;

public interface IWLAccessibilityService extends IInterface {
    /**
     * The eventType int is passed through unchecked; the boolean comes back as 1 or 0.
     */
    boolean isEventEnabled(int eventType);

    void addEventReceiver(IAccessibilityServiceEventReceiver receiver);

    void removeEventReceiver(IAccessibilityServiceEventReceiver receiver);

    /**
     * The event may be null; a presence flag carries that across.
     */
    boolean onTouchEvent(MotionEvent event);

    void enableService();

    void disableService();

    /**
     * The name is read from the reply with readString, so a null returned by the serving side
     * comes back to the caller as null.
     */
    String getServiceName();

    public abstract static class Stub extends Binder implements IWLAccessibilityService {
        private static final String DESCRIPTOR = "com.solrelio.weblink.service.interfaces.IWLAccessibilityService";
        /**
         * Seven codes, 1 to 7, shared by Proxy and Stub; the remote side must use the same number
         * for each method.
         */
        static final int TRANSACTION_addEventReceiver = 3;
        static final int TRANSACTION_disableService = 6;
        static final int TRANSACTION_enableService = 5;
        static final int TRANSACTION_getServiceName = 7;
        static final int TRANSACTION_isEventEnabled = 1;
        static final int TRANSACTION_onTouchEvent = 2;
        static final int TRANSACTION_removeEventReceiver = 4;

        public Stub() {
            this.attachInterface(this, "com.solrelio.weblink.service.interfaces.IWLAccessibilityService");
        }

        public static IWLAccessibilityService asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface("com.solrelio.weblink.service.interfaces.IWLAccessibilityService");
            // A local Stub is returned as itself, so its calls skip marshalling; any other binder
            // is wrapped in a new Proxy.
            return iin != null && iin instanceof IWLAccessibilityService ? (IWLAccessibilityService)iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
            case TRANSACTION_addEventReceiver:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAccessibilityService");
                // The receiver arrives as a binder and becomes a Proxy when it lives in another
                // process, so events sent to it cross back into that process.
                IAccessibilityServiceEventReceiver receiverToAdd = com.solrelio.weblink.service.interfaces.IAccessibilityServiceEventReceiver.Stub.asInterface(data.readStrongBinder());
                this.addEventReceiver(receiverToAdd);
                // No reply is written because the Proxy sends this call one-way with a null reply.
                return true;
            case TRANSACTION_disableService:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAccessibilityService");
                this.disableService();
                return true;
            case TRANSACTION_enableService:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAccessibilityService");
                this.enableService();
                return true;
            case TRANSACTION_getServiceName:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAccessibilityService");
                String serviceName = this.getServiceName();
                reply.writeNoException();
                // The string follows the no-exception header because the Proxy calls readException
                // before readString.
                reply.writeString(serviceName);
                return true;
            case TRANSACTION_isEventEnabled:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAccessibilityService");
                int eventType = data.readInt();
                boolean eventEnabled = this.isEventEnabled(eventType);
                reply.writeNoException();
                reply.writeInt(eventEnabled?1:0);
                return true;
            case TRANSACTION_onTouchEvent:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAccessibilityService");
                MotionEvent event = null;
                // The Proxy writes 1 followed by the event, or 0 alone. With a 0 flag the event
                // stays null and nothing more is read.
                if(0 != data.readInt()) {
                    event = MotionEvent.CREATOR.createFromParcel(data);
                }

                boolean handled = this.onTouchEvent(event);
                reply.writeNoException();
                // The handled result is encoded as 1 or 0 after the exception header.
                reply.writeInt(handled?1:0);
                return true;
            case TRANSACTION_removeEventReceiver:
                data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAccessibilityService");
                IAccessibilityServiceEventReceiver receiverToRemove = com.solrelio.weblink.service.interfaces.IAccessibilityServiceEventReceiver.Stub.asInterface(data.readStrongBinder());
                this.removeEventReceiver(receiverToRemove);
                return true;
            // Codes not handled here go to Binder's own handling; the default's position in the
            // switch has no effect.
            default:
                return super.onTransact(code, data, reply, flags);
            // A call with this code gets only the descriptor string in its reply.
            case 1598968902:
                reply.writeString("com.solrelio.weblink.service.interfaces.IWLAccessibilityService");
                return true;
            }
        }

        // Client-side proxy that marshals calls to the remote binder.
        private static class Proxy implements IWLAccessibilityService {
            /**
             * The service's binder; every call from this Proxy goes through it.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean isEventEnabled(int eventType) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventType);
                    this.remote.transact(TRANSACTION_isEventEnabled, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true.
                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addEventReceiver(IAccessibilityServiceEventReceiver receiver) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null receiver is sent as a null binder, which the Stub turns back into
                    // null.
                    data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
                    this.remote.transact(TRANSACTION_addEventReceiver, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void removeEventReceiver(IAccessibilityServiceEventReceiver receiver) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Uses the same layout as addEventReceiver; matching the binder against one
                    // added earlier is left to the implementation.
                    data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
                    this.remote.transact(TRANSACTION_removeEventReceiver, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The flag goes before the event data so the Stub can skip createFromParcel
                    // when no event was sent.
                    if(event != null) {
                        data.writeInt(1);
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this blocking, so the caller waits for the serving side to
                    // decide whether the event was handled.
                    this.remote.transact(TRANSACTION_onTouchEvent, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void enableService() {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One-way: the call returns once queued, and any failure on the serving side
                    // is not reported back.
                    this.remote.transact(TRANSACTION_enableService, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void disableService() {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One-way, like enableService; the caller has no way to confirm that the
                    // service was disabled.
                    this.remote.transact(TRANSACTION_disableService, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String getServiceName() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A blocking call with no arguments; the reply carries the exception header
                    // followed by the string.
                    this.remote.transact(TRANSACTION_getServiceName, data, reply, 0);
                    reply.readException();
                    // The string is read before the finally block recycles the reply.
                    return reply.readString();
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
