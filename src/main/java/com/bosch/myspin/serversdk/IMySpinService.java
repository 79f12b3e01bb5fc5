/*
 * Defines the binder interface a client uses to call a remote service. Stub.asInterface returns a
 * same-process implementation when one exists, and otherwise wraps the binder in Proxy2, which
 * turns each call into a Parcel. Each proxy method writes the interface token, then its arguments
 * in a fixed order, then calls transact with a code from the Stub constants; the serving side must
 * read the fields in the same order. setWindowSize, registerClient, sendBundle and sendConfig are
 * one-way and return without a reply. getInfo and requestBundle block for a reply that holds an
 * exception status and an optional Bundle.
 */
package com.bosch.myspin.serversdk;

import android.os.Bundle;

public interface IMySpinService extends android.os.IInterface
{
  public static abstract class Stub extends android.os.Binder implements IMySpinService
  {
    // Read when a transaction could not be delivered; the value is not used further.
    public static final int NO_DEFAULT_IMPL;
    static {
      NO_DEFAULT_IMPL = 0;
    }
    /**
     * Written first in every request parcel and used by asInterface to find a same-process
     * implementation, so it must equal the string the serving side registers.
     */
    private static final java.lang.String DESCRIPTOR = "com.bosch.myspin.serversdk.service.IMySpinService";
    /**
     * The serving side matches these codes by number, so changing one routes a call to a different
     * method there; declaration order does not matter, since setWindowSize is 1 and getInfo is 5.
     */
    static final int TRANSACTION_getInfo = 5;
    static final int TRANSACTION_registerClient = 2;
    static final int TRANSACTION_requestBundle = 7;
    static final int TRANSACTION_sendBundle = 6;
    static final int TRANSACTION_sendConfig = 8;
    static final int TRANSACTION_setWindowSize = 1;
    /**
     * Returns null for a null binder, and the local object when queryLocalInterface finds one of
     * this type, so in-process calls skip parceling; each other call builds a new Proxy2 around
     * the binder.
     */
    public static IMySpinService asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IMySpinService))) {
        return ((IMySpinService) iin);
      }
      return new Proxy2(obj);
    }
    private static final class Proxy2 implements IMySpinService
    {
      private android.os.IBinder remote;
      Proxy2(android.os.IBinder remote) {
        this.remote = remote;
      }
      public android.os.IBinder asBinder() {
        return remote;
      }
      public void setWindowSize(int surfaceNumber, int width, int height) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        // The parcel comes from the shared pool and is recycled in finally even when transact
        // throws RemoteException.
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(surfaceNumber);
          // empty parcelable slot
          _data.writeInt(0);
          // The serving side reads surface number, the placeholder 0, width and height, in that
          // order.
          _data.writeInt(width);
          _data.writeInt(height);
          // FLAG_ONEWAY with a null reply parcel makes transact return without waiting, so an
          // error inside the service never comes back to this caller.
          boolean _status = remote.transact(TRANSACTION_setWindowSize, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status) {
            int ignored = Stub.NO_DEFAULT_IMPL;
          }
        } finally {
          _data.recycle();
        }
      }
      public void registerClient(com.bosch.myspin.serversdk.IMySpinServiceClient client, int version, java.lang.String clientDeviceManufacturer, java.lang.String clientDeviceModel, int maximumNumberOfSuppportedScreensPerClient, Bundle clientInfo) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The client travels as a strong binder so the service can call back into it; a non-null
          // client must be a Stub subclass or the cast throws ClassCastException.
          _data.writeStrongBinder((client != null ? (IMySpinServiceClient.Stub) client : null));
          _data.writeInt(version);
          _data.writeString(clientDeviceManufacturer);
          _data.writeString(clientDeviceModel);
          _data.writeInt(maximumNumberOfSuppportedScreensPerClient);
          // The 1 is a presence flag and clientInfo is always written after it, so a null
          // clientInfo throws NullPointerException; sendBundle and sendConfig have the same rule
          // for their Bundle.
          _data.writeInt(1);
          clientInfo.writeToParcel(_data, 0);
          boolean _status = remote.transact(TRANSACTION_registerClient, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status) {
            int ignored = Stub.NO_DEFAULT_IMPL;
          }
        } finally {
          _data.recycle();
        }
      }
      public void sendBundle(int requestId, Bundle data) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(requestId);
          _data.writeInt(1);
          data.writeToParcel(_data, 0);
          boolean _status = remote.transact(TRANSACTION_sendBundle, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status) {
            int ignored = Stub.NO_DEFAULT_IMPL;
          }
        } finally {
          _data.recycle();
        }
      }
      public Bundle getInfo() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        Bundle _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make this a blocking call that waits until the service has filled _reply.
          boolean _status = remote.transact(TRANSACTION_getInfo, _data, _reply, 0);
          if (!_status) {
            int ignored = Stub.NO_DEFAULT_IMPL;
          }
          // readException rethrows an exception the service reported, before any result is read;
          // the int after it is a presence flag, and 0 means the service returned null.
          _reply.readException();
          if ((0 != _reply.readInt())) {
            _result = Bundle.CREATOR.createFromParcel(_reply);
          } else {
            _result = null;
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      public Bundle requestBundle(int requestId, Bundle data) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        Bundle _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(requestId);
          // Unlike the one-way senders, this one accepts null data and sends it as a 0 flag with
          // no Bundle after it.
          if ((data != null)) {
            _data.writeInt(1);
            data.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          boolean _status = remote.transact(TRANSACTION_requestBundle, _data, _reply, 0);
          if (!_status) {
            int ignored = Stub.NO_DEFAULT_IMPL;
          }
          _reply.readException();
          if ((0 != _reply.readInt())) {
            _result = Bundle.CREATOR.createFromParcel(_reply);
          } else {
            _result = null;
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      public void sendConfig(Bundle config) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(1);
          config.writeToParcel(_data, 0);
          boolean _status = remote.transact(TRANSACTION_sendConfig, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status) {
            int ignored = Stub.NO_DEFAULT_IMPL;
          }
        } finally {
          _data.recycle();
        }
      }
    }
  }
  public void setWindowSize(int surfaceNumber, int width, int height) throws android.os.RemoteException;
  public Bundle getInfo() throws android.os.RemoteException;
  public Bundle requestBundle(int requestId, Bundle data) throws android.os.RemoteException;
  public void sendConfig(Bundle config) throws android.os.RemoteException;
  public void sendBundle(int requestId, Bundle data) throws android.os.RemoteException;
  public void registerClient(com.bosch.myspin.serversdk.IMySpinServiceClient client, int version, java.lang.String clientDeviceManufacturer, java.lang.String clientDeviceModel, int maximumNumberOfSuppportedScreensPerClient, Bundle clientInfo) throws android.os.RemoteException;
}
