/*
 * Defines the Binder contract of an audio service that opens, closes and gives focus to streams,
 * and reports output type, latency, session id and channel configuration. A caller gets an
 * IWLAudioManager from Stub.asInterface: the local implementation, or a Proxy that packs each call
 * into a Parcel under a fixed transaction code. On the service side, Stub.onTransact decodes each
 * code and calls the matching abstract method. openStream takes an
 * IWLAudioStreamNotificationService binder and returns an IWLAudioStream binder, which closeStream
 * and requestFocus take again later. Observers register and unregister through one-way codes 8 and
 * 9.
 */
package com.solrelio.wlmediamanager.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.EAudioOutputTypeWrapper;
import com.solrelio.wlmediamanager.WLAudioChannelConfig;
import com.solrelio.wlmediamanager.WLAudioFormat;

public interface IWLAudioManager extends IInterface
{
    /**
     * The five arguments travel in this order as: a string, an int, a flagged Parcelable, a
     * flagged Parcelable, then a binder. The stub reads them back in the same order.
     */
    IWLAudioStream openStream(String name, int streamType, WLAudioFormat format, EAudioFocusState focusState, IWLAudioStreamNotificationService notificationService) throws RemoteException;

    void closeStream(String name, IWLAudioStream stream) throws RemoteException;

    EAudioFocusState requestFocus(String name, IWLAudioStream stream) throws RemoteException;

    EAudioOutputTypeWrapper getOutputType();

    int getStreamCount() throws RemoteException;

    int getLatency();

    int getSessionId() throws RemoteException;

    void registerChannelConfigObserver(IChannelConfigObserver observer);

    void unregisterChannelConfigObserver(IChannelConfigObserver observer);

    WLAudioChannelConfig getChannelConfig();

    boolean isOutputEnabled(int output);

    boolean isInputEnabled(int input);

    boolean isChannelSupported(int channel);

    abstract class Stub extends Binder implements IWLAudioManager
    {
        public Stub()
        {
            // Registering under the descriptor lets asInterface hand this object back directly to
            // callers in the same process.
            this.attachInterface(this, "com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
        }

        public static IWLAudioManager asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            else
            {
                IInterface iin = obj.queryLocalInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                // A binder from another process gets a new Proxy on each call, so two lookups of
                // the same remote service give distinct Proxy objects.
                return (IWLAudioManager) (iin != null && iin instanceof IWLAudioManager ? (IWLAudioManager)iin : new Proxy(obj));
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
            // Dispatch is split over three nested switches. Codes 1 to 10 match the outer cases,
            // 11 and 12 the middle ones, and 13, the descriptor query and unknown codes the
            // innermost. Every branch returns, so no path falls through into case 1. Example: code
            // 12 takes the outer default, then the middle case 12, calls isInputEnabled and writes
            // 1 or 0.
            switch(code)
            {
                default:
                    switch(code)
                    {
                        default:
                            switch(code)
                            {
                                case 13:
                                    // enforceInterface checks the token the proxy wrote first,
                                    // before any argument is read.
                                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                                    boolean supported = this.isChannelSupported(data.readInt());
                                    reply.writeNoException();
                                    // A boolean crosses as an int: 1 for true, 0 for false. The
                                    // proxy turns any nonzero value back into true.
                                    reply.writeInt(supported ? 1 : 0);
                                    return true;
                                case 1598968902:
                                    reply.writeString("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                                    return true;
                                default:
                                    // Codes not handled above go to Binder's default handling.
                                    return super.onTransact(code, data, reply, flags);
                            }
                        case 11:
                            data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                            boolean enabled = this.isOutputEnabled(data.readInt());
                            reply.writeNoException();
                            reply.writeInt(enabled ? 1 : 0);
                            return true;
                        case 12:
                            data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                            boolean _result = this.isInputEnabled(data.readInt());
                            reply.writeNoException();
                            reply.writeInt(_result ? 1 : 0);
                            return true;
                    }
                case 1:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    // These reads follow the proxy's write order: name, stream type, flagged
                    // format, flagged focus state, then the notification binder. Changing the
                    // order on either side shifts every later field.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    WLAudioFormat _arg2;
                    // Presence flag: 0 means the caller passed a null format and no format fields
                    // follow. The same pattern applies to the focus state below.
                    if(0 != data.readInt())
                    {
                        _arg2 = WLAudioFormat.CREATOR.createFromParcel(data);
                    } else
                    {
                        _arg2 = null;
                    }

                    EAudioFocusState _arg3;
                    if(0 != data.readInt())
                    {
                        _arg3 = EAudioFocusState.CREATOR.createFromParcel(data);
                    } else
                    {
                        _arg3 = null;
                    }

                    // asInterface keeps a null binder as null. A binder from the calling process
                    // becomes a Proxy, so the implementation's later calls on it travel back to
                    // the caller.
                    IWLAudioStream _result = this.openStream(_arg0, _arg1, _arg2, _arg3, IWLAudioStreamNotificationService.Stub.asInterface(data.readStrongBinder()));
                    // writeNoException must come before the result. The proxy's readException
                    // consumes that header before it reads the stream binder.
                    reply.writeNoException();
                    // A null result goes as a null binder, which the proxy's asInterface turns
                    // back into null.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                case 2:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    // The stream arrives as a binder and is rebuilt with
                    // IWLAudioStream.Stub.asInterface, so the implementation sees either its own
                    // stream object or a Proxy.
                    EAudioFocusState _result1 = this.requestFocus(data.readString(), IWLAudioStream.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // The result Parcelable is written as flag 1 followed by its fields, or as
                    // flag 0 alone for null. This mirrors how the proxy sends arguments.
                    if(_result1 != null)
                    {
                        reply.writeInt(1);
                        _result1.writeToParcel(reply, 1);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                case 3:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    // closeStream returns nothing, but the no-exception header is still written so
                    // the blocking proxy can confirm completion through readException.
                    this.closeStream(data.readString(), IWLAudioStream.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    EAudioOutputTypeWrapper _result2 = this.getOutputType();
                    reply.writeNoException();
                    if(_result2 != null)
                    {
                        reply.writeInt(1);
                        _result2.writeToParcel(reply, 1);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                case 5:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    int _result3 = this.getStreamCount();
                    reply.writeNoException();
                    reply.writeInt(_result3);
                    return true;
                case 6:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    int _result4 = this.getLatency();
                    reply.writeNoException();
                    reply.writeInt(_result4);
                    return true;
                case 7:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    int _result5 = this.getSessionId();
                    reply.writeNoException();
                    reply.writeInt(_result5);
                    return true;
                case 8:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    // No reply is written for codes 8 and 9, because the proxy sends them one-way
                    // without a reply parcel.
                    this.registerChannelConfigObserver(IChannelConfigObserver.Stub.asInterface(data.readStrongBinder()));
                    return true;
                case 9:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    // Each transaction from another process builds a new Proxy for the observer,
                    // and Proxy keeps Object's equals. The observer passed here is therefore a
                    // different object from the one given at registration, and only its asBinder()
                    // value links the two.
                    this.unregisterChannelConfigObserver(IChannelConfigObserver.Stub.asInterface(data.readStrongBinder()));
                    return true;
                case 10:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    // The channel config uses the same flag-then-fields layout as the other
                    // Parcelable results. A null config reaches the caller as null.
                    WLAudioChannelConfig _result6 = this.getChannelConfig();
                    reply.writeNoException();
                    if(_result6 != null)
                    {
                        reply.writeInt(1);
                        _result6.writeToParcel(reply, 1);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
            }
        }

        private static class Proxy implements IWLAudioManager
        {
            /**
             * The remote service's binder. Every proxy method is a transact on it, and asBinder
             * returns it.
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
            public IWLAudioStream openStream(String name, int streamType, WLAudioFormat format, EAudioFocusState focusState, IWLAudioStreamNotificationService notificationService) throws RemoteException
            {
                // Both parcels come from the Parcel pool and go back to it in the finally block
                // below, whether the call succeeds or throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                IWLAudioStream _result;
                try
                {
                    // The interface token must be written first, because the stub's
                    // enforceInterface checks it before reading any argument.
                    _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    _data.writeString(name);
                    _data.writeInt(streamType);
                    if(format != null)
                    {
                        _data.writeInt(1);
                        format.writeToParcel(_data, 0);
                    } else
                    {
                        _data.writeInt(0);
                    }

                    if(focusState != null)
                    {
                        _data.writeInt(1);
                        focusState.writeToParcel(_data, 0);
                    } else
                    {
                        _data.writeInt(0);
                    }

                    // The notification service is passed as a live binder, not copied, so the
                    // service can call back into it later.
                    _data.writeStrongBinder(notificationService != null ? notificationService.asBinder() : null);
                    // Flags 0 makes the call blocking: transact returns after the stub has filled
                    // _reply.
                    this.remote.transact(1, _data, _reply, 0);
                    // readException rethrows an exception the service recorded in the reply. On
                    // success it only consumes the header written by writeNoException.
                    _reply.readException();
                    // The returned binder is wrapped through asInterface, so a null binder from
                    // the service gives a null stream.
                    _result = IWLAudioStream.Stub.asInterface(_reply.readStrongBinder());
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public void closeStream(String name, IWLAudioStream stream) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try
                {
                    _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    _data.writeString(name);
                    _data.writeStrongBinder(stream != null ? stream.asBinder() : null);
                    // Code 3 is closeStream. Codes are fixed per method and do not follow the
                    // declaration order of the interface.
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public int getSessionId() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try
                {
                    _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    // Only the token is sent. The reply holds the exception header followed by one
                    // int.
                    this.remote.transact(7, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public EAudioFocusState requestFocus(String name, IWLAudioStream stream) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                EAudioFocusState _result;
                try
                {
                    _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    _data.writeString(name);
                    _data.writeStrongBinder(stream != null ? stream.asBinder() : null);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    // Flag 0 means the service's requestFocus returned null, and no focus-state
                    // fields follow.
                    if(0 != _reply.readInt())
                    {
                        _result = EAudioFocusState.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public int getStreamCount() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try
                {
                    _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public EAudioOutputTypeWrapper getOutputType()
            {
                // getOutputType declares no RemoteException, so this outer try catches whatever
                // transact or parsing throws. It passes the exception through rethrow unchanged.
                try
                {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                        this.remote.transact(4, _data, _reply, 0);
                        _reply.readException();
                        // The return statements sit inside the inner try, so the finally block
                        // recycles both parcels after the result has been read.
                        if(0 != _reply.readInt())
                        {
                            return EAudioOutputTypeWrapper.CREATOR.createFromParcel(_reply);
                        }
                        // Flag 0 means the service returned null.
                        return null;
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
            public int getLatency()
            {
                try
                {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                        // Latency travels as a plain int after the exception header. The proxy
                        // does no conversion or check on the value.
                        this.remote.transact(6, _data, _reply, 0);
                        _reply.readException();
                        return _reply.readInt();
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

            // One-way call: the stub writes no reply for this code.
            @Override
            public void registerChannelConfigObserver(IChannelConfigObserver observer)
            {
                try
                {
                    Parcel _data = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                        _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                        // Passing the observer's binder lets the service keep a handle it can
                        // later call onChannelConfigChanged on.
                        this.remote.transact(8, _data, null, IBinder.FLAG_ONEWAY);
                    } finally
                    {
                        _data.recycle();
                    }
                } catch (Throwable undeclared)
                {
                    throw rethrow(undeclared);
                }
            }

            // One-way call: the stub writes no reply for this code.
            @Override
            public void unregisterChannelConfigObserver(IChannelConfigObserver observer)
            {
                try
                {
                    Parcel _data = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                        _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                        // The observer is sent as the same binder used for registration. That
                        // binder is the only thing both calls share on the service side.
                        this.remote.transact(9, _data, null, IBinder.FLAG_ONEWAY);
                    } finally
                    {
                        _data.recycle();
                    }
                } catch (Throwable undeclared)
                {
                    throw rethrow(undeclared);
                }
            }

            @Override
            public WLAudioChannelConfig getChannelConfig()
            {
                try
                {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                        // Code 10 sends only the token. The reply carries the header, a presence
                        // flag and, when the flag is 1, the config fields.
                        this.remote.transact(10, _data, _reply, 0);
                        _reply.readException();
                        if(0 != _reply.readInt())
                        {
                            return WLAudioChannelConfig.CREATOR.createFromParcel(_reply);
                        }
                        return null;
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
            public boolean isOutputEnabled(int output)
            {
                try
                {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                        // The output index is sent as a raw int. Any meaning of the index is left
                        // to the service's isOutputEnabled.
                        _data.writeInt(output);
                        this.remote.transact(11, _data, _reply, 0);
                        _reply.readException();
                        // Any nonzero int reads as true. The stub writes only 1 or 0.
                        return 0 != _reply.readInt();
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
            public boolean isInputEnabled(int input)
            {
                try
                {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                        // The input index is sent as a raw int under code 12.
                        _data.writeInt(input);
                        this.remote.transact(12, _data, _reply, 0);
                        _reply.readException();
                        return 0 != _reply.readInt();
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
            public boolean isChannelSupported(int channel)
            {
                try
                {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");
                        // Same request and reply layout as isOutputEnabled, under code 13.
                        _data.writeInt(channel);
                        this.remote.transact(13, _data, _reply, 0);
                        _reply.readException();
                        return 0 != _reply.readInt();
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
