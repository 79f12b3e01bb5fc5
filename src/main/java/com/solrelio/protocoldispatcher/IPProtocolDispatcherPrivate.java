/*
 * Binder contract for a remote dispatcher that is opened, sent byte packets, queried for its state
 * and given listeners for notifications. A service side extends Stub, whose onTransact picks a
 * method by the integer code of each incoming transaction, checks the interface token, calls that
 * method and writes a no-exception marker followed by any result. Callers get an instance through
 * asInterface, which returns the in-process object directly or otherwise wraps the binder in
 * Proxy. The codes Proxy writes must match the case numbers in onTransact, since the code alone
 * selects the method.
 */
package com.solrelio.protocoldispatcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of AIDL module for IPC.
 */
public interface IPProtocolDispatcherPrivate extends IInterface {
  void setPriority(int priority) throws RemoteException;

  void disconnect();

  void release();

  int getState();

  boolean sendPacket(byte[] data);

  void reset();

  void unregisterListener(IPProtocolDispatcherPrivateNotification listener);

  void registerListener(IPProtocolDispatcherPrivateNotification listener);

  void setVideoEnabled(boolean enable);

  boolean isConnected();

  void setAutoReconnect(boolean enable);

  boolean isReady();

  void setMuted(boolean mute);

  void open();

  abstract class Stub extends Binder implements IPProtocolDispatcherPrivate {
    public Stub() {
      // Registers this object under the descriptor so that queryLocalInterface on the same binder
      // returns it, which lets asInterface skip the proxy for in-process callers.
      attachInterface(this, "com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
    }

    /**
     * Returns null for a null binder, the local implementation when the binder belongs to this
     * process and implements the interface, and a new Proxy around the binder otherwise.
     */
    public static IPProtocolDispatcherPrivate asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      } else {
        IInterface iInterface = obj.queryLocalInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
        return (IPProtocolDispatcherPrivate) ((iInterface != null && iInterface instanceof IPProtocolDispatcherPrivate) ? iInterface : new Proxy(obj));
      }
    }

    /**
     * Each numbered case reads its arguments in the order the caller wrote them, and reading them
     * in another order would misread the fields that follow. Booleans travel as ints, 1 for true
     * and 0 for false.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        // Answers the standard descriptor query without checking an interface token.
        case INTERFACE_TRANSACTION: {
          reply.writeString("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          return true;
        }
        case 1: {
          // enforceInterface throws SecurityException when the parcel's leading token does not
          // name this interface, so such a call never reaches setPriority.
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          int _arg0_priority = data.readInt();
          setPriority(_arg0_priority);
          // Written before any return value; the caller's readException reads this header first
          // and rethrows an exception if one was written in its place.
          reply.writeNoException();
          return true;
        }
        case 2: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          disconnect();
          reply.writeNoException();
          return true;
        }
        case 3: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          release();
          reply.writeNoException();
          return true;
        }
        case 4: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          int _result = getState();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case 5: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          // createByteArray reads a length prefix and then that many bytes; a negative length
          // yields a null array, which is passed to sendPacket as is.
          byte[] _arg0_data = data.createByteArray();
          boolean _result = sendPacket(_arg0_data);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case 6: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          reset();
          reply.writeNoException();
          return true;
        }
        case 7: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          // The listener arrives as a binder, and asInterface turns it into the local object when
          // it lives in this process, into a Proxy otherwise, or into null when a null binder was
          // sent.
          IPProtocolDispatcherPrivateNotification _arg0_listener = IPProtocolDispatcherPrivateNotification.Stub.asInterface(data.readStrongBinder());
          unregisterListener(_arg0_listener);
          reply.writeNoException();
          return true;
        }
        case 8: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          IPProtocolDispatcherPrivateNotification _arg0_listener = IPProtocolDispatcherPrivateNotification.Stub.asInterface(data.readStrongBinder());
          registerListener(_arg0_listener);
          reply.writeNoException();
          return true;
        }
        case 9: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          // Any nonzero int counts as true, so a caller writing 2 still enables video.
          boolean _arg0_enable = data.readInt() != 0;
          setVideoEnabled(_arg0_enable);
          reply.writeNoException();
          return true;
        }
        case 10: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          boolean _result = isConnected();
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case 11: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          boolean _arg0_enable = data.readInt() != 0;
          setAutoReconnect(_arg0_enable);
          reply.writeNoException();
          return true;
        }
        case 12: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          boolean _result = isReady();
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case 13: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          boolean _arg0_mute = data.readInt() != 0;
          setMuted(_arg0_mute);
          reply.writeNoException();
          return true;
        }
        case 14: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          open();
          reply.writeNoException();
          return true;
        }
      }
      // Unknown codes go to Binder's own handling, which covers the platform's built-in
      // transactions and reports false for the rest.
      return super.onTransact(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    // Only setPriority is forwarded over the binder; the other calls are not available on the proxy.
    private static class Proxy implements IPProtocolDispatcherPrivate {
      /**
       * Binder handed to asInterface, returned by asBinder and used as the target of setPriority's
       * transaction.
       */
      private IBinder remote;

      Proxy(IBinder obj) {
        remote = obj;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void setPriority(int _arg0_priority) throws RemoteException {
        // Both parcels come from the platform pool and go back to it in the finally block,
        // including when transact throws RemoteException.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          // Token first, then the priority int, matching the reads in case 1 of onTransact.
          _data.writeInterfaceToken("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate");
          _data.writeInt(_arg0_priority);
          // Code 1 selects setPriority on the remote side; flags 0 makes the call wait for the
          // reply.
          remote.transact(1, _data, _reply, 0);
          // Rethrows an exception the remote side recorded in the reply, and returns silently
          // after a no-exception header.
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void disconnect() {
        throw new UnsupportedOperationException();
      }

      @Override
      public void release() {
        throw new UnsupportedOperationException();
      }

      @Override
      public int getState() {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean sendPacket(byte[] data) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void reset() {
        throw new UnsupportedOperationException();
      }

      @Override
      public void unregisterListener(IPProtocolDispatcherPrivateNotification listener) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void registerListener(IPProtocolDispatcherPrivateNotification listener) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void setVideoEnabled(boolean enable) {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean isConnected() {
        throw new UnsupportedOperationException();
      }

      @Override
      public void setAutoReconnect(boolean enable) {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean isReady() {
        throw new UnsupportedOperationException();
      }

      @Override
      public void setMuted(boolean mute) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void open() {
        throw new UnsupportedOperationException();
      }
    }
  }
}
