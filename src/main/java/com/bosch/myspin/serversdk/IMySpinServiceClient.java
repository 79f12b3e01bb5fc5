/*
 * Defines the callback interface a remote service uses to notify a client, with an abstract Stub
 * that receives binder transactions and turns them into calls on the abstract callback methods.
 * onTransact switches on the transaction code, checks the interface token, unparcels the arguments
 * in the order the sender wrote them and then calls the matching method. For a remote call this
 * runs on the binder thread that delivered it. Apart from the descriptor query, only
 * onConfigChanged writes to reply, with a no-exception status.
 */
package com.bosch.myspin.serversdk;

import android.os.Bundle;
import android.view.MotionEvent;

public interface IMySpinServiceClient extends android.os.IInterface
{
  public static abstract class Stub extends android.os.Binder implements IMySpinServiceClient
  {
    /**
     * The constructor registers this token and each callback case checks it, so a sender must
     * write exactly this string first.
     */
    private static final java.lang.String DESCRIPTOR = "com.bosch.myspin.serversdk.service.IMySpinServiceClient";
    /**
     * Each code selects one case in onTransact, and the sending side must use the same numbers.
     */
    static final int TRANSACTION_onBundleReceived = 11;
    static final int TRANSACTION_onConfigChanged = 3;
    static final int TRANSACTION_onConnectionStateChanged = 2;
    static final int TRANSACTION_onInputModeChanged = 1;
    static final int TRANSACTION_onOemDataReceived = 10;
    static final int TRANSACTION_onPhoneCallStateChanged = 7;
    static final int TRANSACTION_onReady = 8;
    static final int TRANSACTION_onServiceStopped = 6;
    static final int TRANSACTION_onSuspended = 5;
    static final int TRANSACTION_onTouchEvent = 9;
    static final int TRANSACTION_onUiModesChanged = 4;
    /**
     * attachInterface makes queryLocalInterface on this binder return this object, so callers in
     * the same process reach it without parceling.
     */
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }
    public final android.os.IBinder asBinder() {
      return this;
    }
    public final boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      switch (code) {
        // Answers the framework's descriptor query with the token string.
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onInputModeChanged: {
          // enforceInterface throws if the token differs, so no arguments are read from a parcel
          // meant for another interface.
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          onInputModeChanged(_arg0);
          return true;
        }
        case TRANSACTION_onConnectionStateChanged: {
          data.enforceInterface(DESCRIPTOR);
          boolean _arg0;
          // Booleans arrive as ints, and any nonzero value reads as true.
          _arg0 = (0 != data.readInt());
          onConnectionStateChanged(_arg0);
          return true;
        }
        case TRANSACTION_onConfigChanged: {
          data.enforceInterface(DESCRIPTOR);
          Bundle _arg0;
          // Each Bundle comes after a presence int; 0 gives null, so either or both bundles may
          // reach the callback as null.
          if ((0 != data.readInt())) {
            _arg0 = Bundle.CREATOR.createFromParcel(data);
          } else {
            _arg0 = null;
          }
          Bundle _arg1;
          if ((0 != data.readInt())) {
            _arg1 = Bundle.CREATOR.createFromParcel(data);
          } else {
            _arg1 = null;
          }
          onConfigChanged(_arg0, _arg1);
          // This case alone writes a no-exception status, which a sender that waits for a reply
          // reads with readException.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onUiModesChanged: {
          // the payload is read but not handled
          data.enforceInterface(DESCRIPTOR);
          int[] _arg0;
          _arg0 = data.createIntArray();
          int[] _arg1;
          _arg1 = data.createIntArray();
          int[] _arg2;
          _arg2 = data.createIntArray();
          int[] _arg3;
          _arg3 = data.createIntArray();
          int _arg4;
          _arg4 = data.readInt();
          return true;
        }
        case TRANSACTION_onSuspended: {
          data.enforceInterface(DESCRIPTOR);
          onSuspended();
          return true;
        }
        case TRANSACTION_onServiceStopped: {
          data.enforceInterface(DESCRIPTOR);
          onServiceStopped();
          return true;
        }
        case TRANSACTION_onPhoneCallStateChanged: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          onPhoneCallStateChanged(_arg0);
          return true;
        }
        case TRANSACTION_onReady: {
          data.enforceInterface(DESCRIPTOR);
          // The int is read and then dropped, because onReady takes no parameters.
          int _arg0;
          _arg0 = data.readInt();
          onReady();
          return true;
        }
        case TRANSACTION_onTouchEvent: {
          data.enforceInterface(DESCRIPTOR);
          MotionEvent _arg0;
          if ((0 != data.readInt())) {
            _arg0 = MotionEvent.CREATOR.createFromParcel(data);
          } else {
            _arg0 = null;
          }
          onTouchEvent(_arg0);
          return true;
        }
        case TRANSACTION_onOemDataReceived: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          byte[] _arg1;
          // createByteArray returns null when the sender wrote a null array, so data may be null.
          _arg1 = data.createByteArray();
          onOemDataReceived(_arg0, _arg1);
          return true;
        }
        case TRANSACTION_onBundleReceived: {
          data.enforceInterface(DESCRIPTOR);
          Bundle _arg0;
          if ((0 != data.readInt())) {
            _arg0 = Bundle.CREATOR.createFromParcel(data);
          } else {
            _arg0 = null;
          }
          onBundleReceived(_arg0);
          return true;
        }
      }
      // Codes not matched above go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }
  public void onInputModeChanged(int inputMode);
  public void onConnectionStateChanged(boolean isConnected);
  public void onConfigChanged(Bundle oldBundle, Bundle newBundle);
  public void onSuspended();
  public void onServiceStopped();
  public void onPhoneCallStateChanged(int callState);
  public void onReady();
  public void onTouchEvent(MotionEvent event);
  public void onOemDataReceived(int id, byte[] data);
  public void onBundleReceived(Bundle data);
}
