/*
 * Binder contract through which a dispatcher reports start, stop, received data and errors to a
 * listener. A listener that receives these calls extends Stub; its onTransact checks the interface
 * token, maps codes 1 to 4 onto onStarted, onStopped, onDataReceived and onError, and writes
 * nothing back into the reply. asInterface returns the local listener within the same process and
 * a Proxy around the binder otherwise.
 */
package com.solrelio.protocoldispatcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of AIDL module for notifications.
 */
public interface IPProtocolDispatcherPrivateNotification extends IInterface {
  void onError(EVideoChannelError error, int len, String message);

  void onStopped();

  void onDataReceived(byte[] data);

  void onStarted();

  abstract class Stub extends Binder implements IPProtocolDispatcherPrivateNotification {
    public Stub() {
      attachInterface(this, "com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivateNotification");
    }

    /**
     * A null binder gives null; otherwise the in-process listener if queryLocalInterface finds
     * one, else a new Proxy.
     */
    public static IPProtocolDispatcherPrivateNotification asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      } else {
        IInterface iInterface = obj.queryLocalInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivateNotification");
        return (IPProtocolDispatcherPrivateNotification) ((iInterface != null && iInterface instanceof IPProtocolDispatcherPrivateNotification) ? iInterface : new Proxy(obj));
      }
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivateNotification");
          return true;
        }
        case 1: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivateNotification");
          // These cases call the listener and return without writing to reply, so the sender
          // receives an empty reply.
          onStarted();
          return true;
        }
        case 2: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivateNotification");
          onStopped();
          return true;
        }
        case 3: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivateNotification");
          // A negative length prefix in the parcel makes createByteArray return null, which
          // reaches onDataReceived unchanged.
          byte[] _arg0_data = data.createByteArray();
          onDataReceived(_arg0_data);
          return true;
        }
        case 4: {
          data.enforceInterface("com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivateNotification");
          EVideoChannelError _arg0_error;
          // A leading int says whether an error object follows: nonzero means EVideoChannelError's
          // CREATOR reads it from the parcel, while zero means onError gets null and the next int
          // is already len.
          if ((0 != data.readInt())) {
            _arg0_error = EVideoChannelError.CREATOR.createFromParcel(data);
          } else {
            _arg0_error = null;
          }
          // len and message are read after the optional error, in the order the sender wrote them;
          // a null string written by the sender reads back as null.
          int _arg1_len = data.readInt();
          String _arg2_message = data.readString();
          onError(_arg0_error, _arg1_len, _arg2_message);
          return true;
        }
      }
      // Codes other than 1 to 4 fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    // The proxy forwards no notifications over the binder.
    private static class Proxy implements IPProtocolDispatcherPrivateNotification {
      /**
       * Binder wrapped by asInterface and handed back by asBinder.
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
      public void onError(EVideoChannelError error, int len, String message) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void onStopped() {
        throw new UnsupportedOperationException();
      }

      @Override
      public void onDataReceived(byte[] data) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void onStarted() {
        throw new UnsupportedOperationException();
      }
    }
  }
}
