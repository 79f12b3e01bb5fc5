/*
 * Defines the Binder contract of a single open audio stream: writing sample or frame data,
 * starting, flushing, muting, and reading its format, buffer size and playback position. Clients
 * usually get one as the result of IWLAudioManager.openStream, wrapped by Stub.asInterface. Each
 * Proxy method writes the interface token and its arguments under transaction codes 1 to 8.
 * Stub.onTransact reads them in the same order, calls the implementation, and writes an exception
 * header plus any result. The proxy and the stub must agree on the argument order for every code.
 */
package com.solrelio.wlmediamanager.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solrelio.wlmediamanager.WLAudioFormat;

/**
 * All calls are blocking, including the writes, so each write waits for the remote to return.
 * getBufferSize declares no RemoteException, but the proxy still raises it unchecked.
 */
public interface IWLAudioStream extends IInterface
{
    /**
     * The offset and length travel beside the byte array as separate ints. The receiving
     * implementation applies them, not the transport.
     */
    void writeSamples(byte[] bytes, int offset, int length) throws RemoteException;

    void setMuted(boolean muted) throws RemoteException;

    WLAudioFormat getFormat() throws RemoteException;

    void start() throws RemoteException;

    void flush() throws RemoteException;

    int getBufferSize();

    /**
     * Same as writeSamples, with a 64-bit timestamp appended after the length.
     */
    void writeFrames(byte[] bytes, int offset, int length, long timestamp) throws RemoteException;

    long getPlaybackPosition() throws RemoteException;

    abstract class Stub extends Binder implements IWLAudioStream
    {
        public Stub()
        {
            // Registering under the descriptor lets an in-process caller's asInterface return this
            // object, so writes skip marshalling entirely.
            this.attachInterface(this, "com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
        }

        public static IWLAudioStream asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            else
            {
                IInterface iin = obj.queryLocalInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                // An in-process caller gets the stream object itself. Any other binder is wrapped
                // in a new Proxy.
                return (IWLAudioStream) (iin != null && iin instanceof IWLAudioStream ? (IWLAudioStream)iin : new IWLAudioStream.Stub.Proxy(obj));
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
            switch(code)
            {
                case 1:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                    // createByteArray reads the length-prefixed array written by writeByteArray
                    // into a new array holding every byte the caller sent. A null array arrives as
                    // null. Example: a 4096-byte array with offset 1024 and length 512 arrives as
                    // all 4096 bytes, plus the ints 1024 and 512.
                    byte[] _arg0 = data.createByteArray();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    this.writeSamples(_arg0, _arg1, _arg2);
                    // The void call still gets a no-exception header, which the blocking proxy
                    // consumes through readException.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                    // The boolean is decoded from an int, and any nonzero value means muted.
                    boolean _arg0_ = 0 != data.readInt();
                    this.setMuted(_arg0_);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                    WLAudioFormat _result = this.getFormat();
                    reply.writeNoException();
                    // A null format is sent as flag 0 with no fields after it. The proxy's
                    // getFormat then returns null.
                    if(_result != null)
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                case 4:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                    this.start();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                    this.flush();
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                    // The buffer size is sent back as an int, unchanged.
                    int _result1 = this.getBufferSize();
                    reply.writeNoException();
                    reply.writeInt(_result1);
                    return true;
                case 7:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                    byte[] _arg0__ = data.createByteArray();
                    int _arg1_ = data.readInt();
                    int _arg2_ = data.readInt();
                    // The timestamp is read as a long after the two ints, matching the order in
                    // which writeFrames writes them.
                    long _arg3 = data.readLong();
                    this.writeFrames(_arg0__, _arg1_, _arg2_, _arg3);
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                    long _result2 = this.getPlaybackPosition();
                    reply.writeNoException();
                    // The position is a 64-bit value, so it crosses with writeLong and readLong
                    // rather than as an int.
                    reply.writeLong(_result2);
                    return true;
                case 1598968902:
                    reply.writeString("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWLAudioStream
        {
            /**
             * The binder of the remote stream. Every call transacts on it, and asBinder returns it
             * so the stream can be passed back to the manager.
             */
            private IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public void writeSamples(byte[] bytes, int offset, int length)
            {
                try
                {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                        // writeByteArray copies the whole array into the parcel, not only the
                        // range from offset to offset plus length. The parcel therefore grows with
                        // bytes.length, whatever the length argument is.
                        _data.writeByteArray(bytes);
                        _data.writeInt(offset);
                        _data.writeInt(length);
                        // Flags 0 makes the call blocking, so the caller waits until the
                        // implementation's writeSamples has returned.
                        this.remote.transact(1, _data, _reply, 0);
                        _reply.readException();
                    } finally
                    {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable undeclared)
                {
                    // writeSamples is declared to throw RemoteException, but this override
                    // declares nothing. The helper passes the same exception object through
                    // without wrapping it.
                    throw rethrow(undeclared);
                }
            }

            @Override
            public void setMuted(boolean muted) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                    // muted is encoded as 1 or 0 for the stub's nonzero test.
                    _data.writeInt(muted ? 1 : 0);
                    this.remote.transact(2, _data, reply, 0);
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public IBinder asBinder()
            {
                return this.remote;
            }

            @Override
            public void flush() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                    // flush takes no arguments. Only the token is sent, and only the exception
                    // header comes back.
                    this.remote.transact(5, _data, reply, 0);
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public int getBufferSize()
            {
                try
                {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                        this.remote.transact(6, _data, _reply, 0);
                        _reply.readException();
                        // The int is read only after readException, because the stub writes the
                        // header before the value.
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

            @Override
            public void writeFrames(byte[] bytes, int offset, int length, long timestamp)
            {
                try
                {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                        // The array, offset, length and timestamp are written in the order the
                        // stub's case 7 reads them.
                        _data.writeByteArray(bytes);
                        _data.writeInt(offset);
                        _data.writeInt(length);
                        _data.writeLong(timestamp);
                        this.remote.transact(7, _data, _reply, 0);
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
            public void start() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try
                {
                    _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                    // start sends only the token and waits for the implementation to return.
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public WLAudioFormat getFormat() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                WLAudioFormat _result;
                try
                {
                    _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    // Flag 0 means the stream reported no format, and no format fields are read.
                    if(0 != _reply.readInt())
                    {
                        _result = WLAudioFormat.CREATOR.createFromParcel(_reply);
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
            public long getPlaybackPosition() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                long _result;
                try
                {
                    _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IWLAudioStream");
                    this.remote.transact(8, _data, _reply, 0);
                    _reply.readException();
                    // Reading a long here matches the stub's writeLong. Reading an int would
                    // return only part of the value.
                    _result = _reply.readLong();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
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
