/*
 * Defines a binder interface for a streaming session: calls are packed into parcels on one side
 * and unpacked into method calls on the other. Stub.asInterface returns the local implementation
 * when the binder lives in the same process, or a Proxy that forwards calls through the remote
 * binder. Stub.onTransact checks the interface token, reads each argument in the order it was
 * written, and calls the matching method on the subclass. The Proxy marshals only stopStreaming
 * (one-way) and onServiceReady (blocking); every other proxy method throws. Both sides must agree
 * on the TRANSACTION_ codes, which are fixed offsets from FIRST_CALL_TRANSACTION.
 */
package com.solrelio.weblink.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputEvent;
import android.view.Surface;

/**
 * Only stopStreaming and onServiceReady declare RemoteException, and they are the only two calls
 * the Proxy forwards across processes.
 */
public interface IWLAppNotification extends IInterface {
   /**
    * Receiving side of the binder: a subclass supplies the interface methods, and onTransact calls
    * them when a transaction arrives.
    */
   abstract class Stub extends Binder implements IWLAppNotification {
    
      /**
       * Sending side, used when asInterface gets a binder from another process.
       */
      private static class Proxy implements IWLAppNotification {
         /**
          * Every forwarded call goes through transact on this binder; asBinder hands it back so
          * the proxy can be passed on or unwrapped again.
          */
         private IBinder remote;
         Proxy(IBinder remote) {
            this.remote = remote;
         }
         public IBinder asBinder() {
            return remote;
         }
         public void stopStreaming() throws RemoteException {
            // Only the interface token is written. The call is one-way with a null reply parcel,
            // so it returns without waiting and no remote exception can come back.
            Parcel _data = Parcel.obtain();
            try {
                _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IWLAppNotification");
                remote.transact(Stub.TRANSACTION_stopStreaming, _data, null, android.os.IBinder.FLAG_ONEWAY);
            } finally {
               // Recycling in finally returns the parcel to the pool even when transact throws.
               _data.recycle();
            }
         }
         /**
          * Blocking call: transact waits until the stub has run onServiceReady and written its
          * reply status.
          */
         public void onServiceReady() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IWLAppNotification");
                remote.transact(Stub.TRANSACTION_onServiceReady, _data, _reply, 0);
                // Rethrows any exception the stub recorded in the reply; without it a remote
                // failure would go unseen.
                _reply.readException();
            } finally {
               // Both parcels are recycled in finally, so neither is leaked when transact or
               // readException throws.
               _reply.recycle();
               _data.recycle();
            }
         }

         // The remaining calls are not available through the proxy.
         public void handleInputEvent(InputEvent inputEvent) {
            throw new UnsupportedOperationException();
         }
         public int getStatus() {
            throw new UnsupportedOperationException();
         }
         public void onSurfaceCreated(Surface surface, int width, int height) {
            throw new UnsupportedOperationException();
         }
         public void setDisplayMode(int displayMode) {
            throw new UnsupportedOperationException();
         }
         public void handleInputParcel(WLInputEventParcelable inputParcel) {
            throw new UnsupportedOperationException();
         }
         public void setAudioMode(int audioMode) {
            throw new UnsupportedOperationException();
         }
         public int getDisplayWidth() {
            throw new UnsupportedOperationException();
         }
         public void onSessionStarted() {
            throw new UnsupportedOperationException();
         }
         public void onVideoData(byte[] videoPacket, int offset, int length) {
            throw new UnsupportedOperationException();
         }
         public void onStatusMessage(String message) {
            throw new UnsupportedOperationException();
         }
         public void setFullScreen(boolean isFullScreen) {
            throw new UnsupportedOperationException();
         }
         public void onErrorMessage(String message) {
            throw new UnsupportedOperationException();
         }
         public int getDisplayHeight() {
            throw new UnsupportedOperationException();
         }
         public void onResume() {
            throw new UnsupportedOperationException();
         }
         public void onSurfaceChanged(Surface surface, int width, int height, int format) {
            throw new UnsupportedOperationException();
         }
         public void setPlaybackState(int playbackState) {
            throw new UnsupportedOperationException();
         }
         public void onAudioData(byte[] audioPacket, int offset, int length) {
            throw new UnsupportedOperationException();
         }
      }
      
      public Stub() {
         // Registering this object under the descriptor lets queryLocalInterface find it, so
         // callers in the same process skip the proxy.
         attachInterface(this, "com.solrelio.weblink.service.interfaces.IWLAppNotification");
      }
      public static IWLAppNotification asInterface(IBinder obj) {
         // A null binder yields a null interface rather than a proxy around nothing.
         if (obj == null) {
            return null;
         }
         IInterface iin = (IInterface) obj.queryLocalInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
         // The instanceof check keeps an unrelated local object registered under the same
         // descriptor from being cast and returned.
         if (((iin != null) && (iin instanceof IWLAppNotification))) {
            return ((IWLAppNotification) iin);
         }
         // Any other binder is treated as remote and wrapped, so calls on the result go through
         // transact.
         return new IWLAppNotification.Stub.Proxy(obj);
      }
      public IBinder asBinder() {
         return this;
      }
      /**
       * Each case must read arguments in exactly the order the sender wrote them; reading them in
       * another order would shift every later value in the parcel.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
         switch (code) {
            case INTERFACE_TRANSACTION: {
               // The descriptor query is answered without a token check, since the caller may not
               // know the interface yet.
               reply.writeString("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               return true;
            }
            case TRANSACTION_handleInputEvent: {
               // enforceInterface throws SecurityException if the token written by the sender
               // names a different descriptor, before any argument is read.
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               InputEvent _arg0_inputEvent;
               // A leading int marks null: 0 means no object follows; any other value means an
               // InputEvent follows and is rebuilt from the parcel.
               if ((0!=data.readInt())) {
                  _arg0_inputEvent = InputEvent.CREATOR.createFromParcel(data);
               }
               else {
                  _arg0_inputEvent = null;
               }
               handleInputEvent(_arg0_inputEvent);
               reply.writeNoException();
               return true;
            }
            case TRANSACTION_getStatus: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               int _result = getStatus();
               // The status is written before the result because the caller reads the exception
               // status first and only then the int.
               reply.writeNoException();
               reply.writeInt(_result);
               return true;
            }
            case TRANSACTION_onSurfaceCreated: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               Surface _arg0_surface;
               if ((0!=data.readInt())) {
                  _arg0_surface = Surface.CREATOR.createFromParcel(data);
               }
               else {
                  _arg0_surface = null;
               }
               int _arg1;
               // Width and then height follow the surface marker and surface, in that order.
               _arg1 = data.readInt();
               int _arg2;
               _arg2 = data.readInt();
               onSurfaceCreated(_arg0_surface, _arg1, _arg2);
               reply.writeNoException();
               return true;
            }
            case TRANSACTION_setDisplayMode: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               int _arg0;
               _arg0 = data.readInt();
               setDisplayMode(_arg0);
               reply.writeNoException();
               return true;
            }
            case TRANSACTION_handleInputParcel: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               WLInputEventParcelable _arg0_inputParcel;
               if ((0!=data.readInt())) {
                  // Same null marker as for InputEvent, but the object is rebuilt with
                  // WLInputEventParcelable's own CREATOR.
                  _arg0_inputParcel = WLInputEventParcelable.CREATOR.createFromParcel(data);
               }
               else {
                  _arg0_inputParcel = null;
               }
               handleInputParcel(_arg0_inputParcel);
               reply.writeNoException();
               return true;
            }
            case TRANSACTION_setAudioMode: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               int _arg0;
               _arg0 = data.readInt();
               // No reply status is written for this call, so a caller has nothing to read back.
               setAudioMode(_arg0);
               return true;
            }
            case TRANSACTION_getDisplayWidth: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               int _result = getDisplayWidth();
               reply.writeNoException();
               reply.writeInt(_result);
               return true;
            }
            case TRANSACTION_onSessionStarted: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               onSessionStarted();
               reply.writeNoException();
               return true;
            }
            case TRANSACTION_onVideoData: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               byte[] _arg0;
               // createByteArray returns a fresh copy of the whole array, or null if the sender
               // wrote a null array. Offset and length arrive as separate ints and are passed on
               // unchanged, so they index into this copy.
               _arg0 = data.createByteArray();
               int _arg1;
               _arg1 = data.readInt();
               int _arg2;
               _arg2 = data.readInt();
               onVideoData(_arg0, _arg1, _arg2);
               return true;
            }
            case TRANSACTION_stopStreaming: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               // The proxy sends this one-way with no reply parcel, so nothing is written back
               // here.
               stopStreaming();
               return true;
            }
            case TRANSACTION_onStatusMessage: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               String _arg0;
               // readString yields null when the sender wrote a null string.
               _arg0 = data.readString();
               onStatusMessage(_arg0);
               return true;
            }
            case TRANSACTION_setFullScreen: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               boolean _arg0;
               // Any nonzero int counts as true: a sender writing 2 still yields true.
               _arg0 = (0!=data.readInt());
               setFullScreen(_arg0);
               reply.writeNoException();
               return true;
            }
            case TRANSACTION_onErrorMessage: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               String _arg0;
               _arg0 = data.readString();
               onErrorMessage(_arg0);
               return true;
            }
            case TRANSACTION_getDisplayHeight: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               int _result = getDisplayHeight();
               reply.writeNoException();
               reply.writeInt(_result);
               return true;
            }
            case TRANSACTION_onResume: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               onResume();
               return true;
            }
            case TRANSACTION_setPlaybackState: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               int _arg0;
               _arg0 = data.readInt();
               setPlaybackState(_arg0);
               return true;
            }
            case TRANSACTION_onSurfaceChanged: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               Surface _arg0_surface;
               // Same null-marker rule as onSurfaceCreated, followed by three ints: width, height,
               // then format.
               if ((0!=data.readInt())) {
                  _arg0_surface = Surface.CREATOR.createFromParcel(data);
               }
               else {
                  _arg0_surface = null;
               }
               int _arg1;
               _arg1 = data.readInt();
               int _arg2;
               _arg2 = data.readInt();
               int _arg3;
               _arg3 = data.readInt();
               onSurfaceChanged(_arg0_surface, _arg1, _arg2, _arg3);
               reply.writeNoException();
               return true;
            }
            case TRANSACTION_onAudioData: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               byte[] _arg0;
               _arg0 = data.createByteArray();
               int _arg1;
               _arg1 = data.readInt();
               int _arg2;
               _arg2 = data.readInt();
               // Handled like onVideoData: the whole array is copied and offset and length are
               // passed through unchanged.
               onAudioData(_arg0, _arg1, _arg2);
               return true;
            }
            case TRANSACTION_onServiceReady: {
               data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLAppNotification");
               // Unlike the one-way calls above, this writes a status so the blocking proxy's
               // readException has something to read.
               onServiceReady();
               reply.writeNoException();
               return true;
            }
         }
         // Codes not listed here go to Binder's own handling.
         return super.onTransact(code, data, reply, flags);
      }
      /**
       * These offsets, 0 through 18 with each used once, form the wire contract. For example
       * setAudioMode is FIRST_CALL_TRANSACTION + 0. A proxy and stub built with different numbers
       * would route calls to the wrong method.
       */
      static final int TRANSACTION_stopStreaming = (IBinder.FIRST_CALL_TRANSACTION + 1);
      static final int TRANSACTION_onServiceReady = (IBinder.FIRST_CALL_TRANSACTION + 3);
      static final int TRANSACTION_handleInputEvent = (IBinder.FIRST_CALL_TRANSACTION + 5);
      static final int TRANSACTION_getStatus = (IBinder.FIRST_CALL_TRANSACTION + 7);
      static final int TRANSACTION_onSurfaceCreated = (IBinder.FIRST_CALL_TRANSACTION + 2);
      static final int TRANSACTION_setDisplayMode = (IBinder.FIRST_CALL_TRANSACTION + 12);
      static final int TRANSACTION_handleInputParcel = (IBinder.FIRST_CALL_TRANSACTION + 8);
      static final int TRANSACTION_setAudioMode = (IBinder.FIRST_CALL_TRANSACTION + 0);
      static final int TRANSACTION_getDisplayWidth = (IBinder.FIRST_CALL_TRANSACTION + 13);
      static final int TRANSACTION_onSessionStarted = (IBinder.FIRST_CALL_TRANSACTION + 4);
      static final int TRANSACTION_onVideoData = (IBinder.FIRST_CALL_TRANSACTION + 16);
      static final int TRANSACTION_onStatusMessage = (IBinder.FIRST_CALL_TRANSACTION + 14);
      static final int TRANSACTION_setFullScreen = (IBinder.FIRST_CALL_TRANSACTION + 6);
      static final int TRANSACTION_onErrorMessage = (IBinder.FIRST_CALL_TRANSACTION + 10);
      static final int TRANSACTION_getDisplayHeight = (IBinder.FIRST_CALL_TRANSACTION + 15);
      static final int TRANSACTION_onResume = (IBinder.FIRST_CALL_TRANSACTION + 9);
      static final int TRANSACTION_setPlaybackState = (IBinder.FIRST_CALL_TRANSACTION + 17);
      static final int TRANSACTION_onSurfaceChanged = (IBinder.FIRST_CALL_TRANSACTION + 11);
      static final int TRANSACTION_onAudioData = (IBinder.FIRST_CALL_TRANSACTION + 18);
   }
   public void handleInputEvent(InputEvent inputEvent);
   public int getStatus();
   public void onSurfaceCreated(Surface surface, int width, int height);
   public void setDisplayMode(int displayMode);
   public void handleInputParcel(WLInputEventParcelable inputParcel);
   public void setAudioMode(int audioMode);
   public int getDisplayWidth();
   public void onSessionStarted();
   public void onVideoData(byte[] videoPacket, int offset, int length);
   public void stopStreaming() throws android.os.RemoteException;
   public void onStatusMessage(String message);
   public void setFullScreen(boolean isFullScreen);
   public void onErrorMessage(String message);
   public int getDisplayHeight();
   public void onResume();
   public void onSurfaceChanged(Surface surface, int width, int height, int format);
   public void setPlaybackState(int playbackState);
   public void onAudioData(byte[] audioPacket, int offset, int length);
   public void onServiceReady() throws android.os.RemoteException;
}
