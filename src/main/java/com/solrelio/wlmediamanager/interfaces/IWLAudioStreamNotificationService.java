/*
 * Defines the Binder callback through which an audio service tells a client that a stream opened,
 * that a stream event occurred, or that focus changed. A client implements Stub and passes it to
 * IWLAudioManager.openStream. The service side then holds a Proxy from asInterface, and each
 * callback writes the token and its arguments under codes 1 to 3 and blocks until the reply's
 * exception header is read. The codes are fixed in onTransact: onFocusChanged is 1, onStreamOpened
 * is 2 and onStreamEvent is 3, which is not the declaration order. Stream references cross as
 * binders and are rebuilt with IWLAudioStream.Stub.asInterface.
 */
package com.solrelio.wlmediamanager.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.WLAudioFormat;

public interface IWLAudioStreamNotificationService extends IInterface
{
    void onStreamOpened(int streamId, WLAudioFormat audioFormat, IWLAudioStream stream);

    /**
     * eventId and param are plain ints. The code here assigns them no meaning and passes them
     * through unchanged.
     */
    void onStreamEvent(int eventId, IWLAudioStream stream, int param);

    void onFocusChanged(IWLAudioStream stream, EAudioFocusState focusState);

    abstract class Stub extends Binder implements IWLAudioStreamNotificationService
    {
        public Stub()
        {
            // Registering under the descriptor lets an in-process sender reach this callback
            // object directly through asInterface.
            this.attachInterface(this, "com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService");
        }

        public static IWLAudioStreamNotificationService asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            else
            {
                IInterface iin = obj.queryLocalInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService");
                // A callback binder from another process is wrapped in a new Proxy, so calls on it
                // go back to the client.
                return (IWLAudioStreamNotificationService) (iin != null && iin instanceof IWLAudioStreamNotificationService ? (IWLAudioStreamNotificationService)iin : new IWLAudioStreamNotificationService.Stub.Proxy(obj));
            }
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Case numbers do not follow the declaration order of the interface. Adding a callback
            // means choosing an unused code and using it on both sides.
            switch(code)
            {
                case 1:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService");
                    // For focus changes, the stream binder comes first and the flagged focus state
                    // second. Swapping the order on either side misreads both.
                    IWLAudioStream _arg0 = IWLAudioStream.Stub.asInterface(data.readStrongBinder());
                    EAudioFocusState _arg1;
                    if(0 != data.readInt())
                    {
                        _arg1 = EAudioFocusState.CREATOR.createFromParcel(data);
                    } else
                    {
                        _arg1 = null;
                    }

                    this.onFocusChanged(_arg0, _arg1);
                    // A reply header is written even though the callbacks return void. The sending
                    // proxy waits for it and rethrows any exception recorded there.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService");
                    int _arg0_ = data.readInt();
                    WLAudioFormat _arg1_;
                    // Flag 0 means the stream opened without a format object, so no format fields
                    // follow.
                    if(0 != data.readInt())
                    {
                        _arg1_ = WLAudioFormat.CREATOR.createFromParcel(data);
                    } else
                    {
                        _arg1_ = null;
                    }

                    // The stream binder is read after the format. This matches onStreamOpened's
                    // write order of id, format, then binder.
                    IWLAudioStream _arg2 = IWLAudioStream.Stub.asInterface(data.readStrongBinder());
                    this.onStreamOpened(_arg0_, _arg1_, _arg2);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService");
                    int _arg0__ = data.readInt();
                    IWLAudioStream _arg1__ = IWLAudioStream.Stub.asInterface(data.readStrongBinder());
                    // param is read after the stream binder, mirroring the proxy's writes: event
                    // id, stream, param.
                    int _arg2_ = data.readInt();
                    this.onStreamEvent(_arg0__, _arg1__, _arg2_);
                    reply.writeNoException();
                    return true;
                case 1598968902:
                    reply.writeString("com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWLAudioStreamNotificationService
        {
            /**
             * The binder of the client's callback object. Every notification transacts on it.
             */
            private IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return this.remote;
            }

            @Override
            public void onFocusChanged(IWLAudioStream stream, EAudioFocusState focusState)
            {
                try
                {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService");
                        // The stream crosses as a live binder, so the client can call back into
                        // the same stream object.
                        _data.writeStrongBinder(stream != null ? stream.asBinder() : null);
                        if(focusState != null)
                        {
                            _data.writeInt(1);
                            focusState.writeToParcel(_data, 0);
                        } else
                        {
                            _data.writeInt(0);
                        }

                        // Flags 0 makes the notification blocking, so the service waits until the
                        // client's onFocusChanged returns.
                        this.remote.transact(1, _data, _reply, 0);
                        _reply.readException();
                    } finally
                    {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable undeclared)
                {
                    // The callbacks declare no checked exception, so a RemoteException from
                    // transact is passed through rethrow unchecked.
                    throw rethrow(undeclared);
                }
            }

            @Override
            public void onStreamOpened(int streamId, WLAudioFormat audioFormat, IWLAudioStream stream)
            {
                try
                {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService");
                        // The stream id goes first, before the flagged format and the stream
                        // binder.
                        _data.writeInt(streamId);
                        if(audioFormat != null)
                        {
                            _data.writeInt(1);
                            audioFormat.writeToParcel(_data, 0);
                        } else
                        {
                            _data.writeInt(0);
                        }

                        _data.writeStrongBinder(stream != null ? stream.asBinder() : null);
                        // Code 2 is onStreamOpened, the code the stub's case 2 decodes.
                        this.remote.transact(2, _data, _reply, 0);
                        _reply.readException();
                    } finally
                    {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable undeclared)
                {
                    throw rethrow(undeclared);
                }
            }

            @Override
            public void onStreamEvent(int eventId, IWLAudioStream stream, int param)
            {
                try
                {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService");
                        _data.writeInt(eventId);
                        _data.writeStrongBinder(stream != null ? stream.asBinder() : null);
                        // param is written last, after the stream binder, to match the stub's read
                        // order.
                        _data.writeInt(param);
                        // Code 3 is onStreamEvent, and like the other callbacks it waits for the
                        // client's reply.
                        this.remote.transact(3, _data, _reply, 0);
                        _reply.readException();
                    } finally
                    {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable undeclared)
                {
                    throw rethrow(undeclared);
                }
            }

            // Rethrows a checked exception without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
            {
                throw (T) thrown;
            }
        }
    }
}
