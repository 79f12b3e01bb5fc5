/*
 * Defines a Binder contract for a service that posts, cancels, counts and lists display
 * notifications and accepts list-event listeners. The nested Stub unpacks each incoming
 * transaction and passes its arguments to an abstract method that a service subclass implements.
 * The private Proxy runs on the client: it packs the same arguments into a Parcel and sends them
 * under the matching code. asInterface picks the side a caller gets, so callers in the same
 * process reach the implementation directly and remote callers go through Proxy. Codes 1 to 4 wait
 * for a reply that starts with an exception header, while codes 5 to 7 are sent one-way.
 */
package com.solrelio.weblink.service.interfaces;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IWLDisplayNotificationManager extends IInterface {
  /**
   * Service-side base class; a subclass supplies the seven operations, and onTransact routes each
   * incoming code to one of them.
   */
  abstract class Stub extends Binder implements IWLDisplayNotificationManager {
    public Stub() {
      // Registering this object under the descriptor is what lets queryLocalInterface in
      // asInterface find it when the caller shares the process.
      attachInterface(this, "com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    public static IWLDisplayNotificationManager asInterface(IBinder binder) {
      if (binder == null)
        return null;

      // A binder living in this process returns the implementation itself here, so calls skip
      // parceling entirely.
      IInterface iface = binder.queryLocalInterface("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
      if (iface != null && iface instanceof IWLDisplayNotificationManager)
        return (IWLDisplayNotificationManager)iface;

      // Any other binder is taken as remote and wrapped in a fresh Proxy on each call.
      return new Proxy(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        // This code, outside 1 to 7, is answered with the descriptor string alone and checks no
        // interface token.
        case 1598968902:
          reply.writeString("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
          return true;
        case 1:
          // enforceInterface reads the token written by the Proxy's writeInterfaceToken and throws
          // if it names another interface, so every handled case checks it before reading
          // arguments.
          data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");

          // Parcel data carries no field names, so these reads must follow exactly the write order
          // in Proxy.createNotification; reordering either side shifts every later value.
          String title = data.readString();
          int id = data.readInt();
          String text = data.readString();

          // Each nullable object is preceded by an int flag. For example, with no icon the Proxy
          // writes only 0, so the next int read here is autoCancel.
          Bitmap icon = null;
          if (data.readInt() != 0)
            icon = Bitmap.CREATOR.createFromParcel(data);

          // Booleans travel as ints, and any nonzero value counts as true.
          boolean autoCancel = data.readInt() != 0;
          boolean bypassDnD = data.readInt() != 0;
          int shortTimeout = data.readInt();
          boolean ongoing = data.readInt() != 0;

          PendingIntent contentIntent = null;
          if (data.readInt() != 0)
            contentIntent = PendingIntent.CREATOR.createFromParcel(data);

          PendingIntent deleteIntent = null;
          if (data.readInt() != 0)
            deleteIntent = PendingIntent.CREATOR.createFromParcel(data);

          IWLDisplayNotificationData dn = createNotification(title, id, text, icon, autoCancel, bypassDnD, shortTimeout, ongoing, contentIntent, deleteIntent);
          reply.writeNoException();
          // A null result is sent as a null binder, which the Proxy's asInterface turns back into
          // null.
          reply.writeStrongBinder(dn != null ? dn.asBinder() : null);

          return true;
        case 2:
          data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
          // The notification to cancel is identified by its binder rather than by the id passed at
          // creation.
          cancelNotification(IWLDisplayNotificationData.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        case 3:
          data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
          int count = getNotificationCount();
          reply.writeNoException();
          reply.writeInt(count);
          return true;
        case 4:
          data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
          List list = getNotifications(data.readInt());
          reply.writeNoException();
          reply.writeTypedList(list);
          return true;
        case 5:
          data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
          // Codes 5 to 7 write nothing to reply, which matches the one-way proxy calls that pass
          // no reply Parcel.
          registerListener(IWLDisplayNotificationListEventListener.Stub.asInterface(data.readStrongBinder()));
          return true;
        case 6:
          data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
          unregisterListener(IWLDisplayNotificationListEventListener.Stub.asInterface(data.readStrongBinder()));
          return true;
        case 7:
          data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
          setEnabled(data.readInt() != 0);
          return true;
      }
      // Unknown codes go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Client-side implementation that turns each interface call into one transact on the remote
     * binder.
     */
    private static class Proxy implements IWLDisplayNotificationManager {
      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      public IBinder asBinder() {
        return remote;
      }

      public IWLDisplayNotificationData createNotification(String title, int id, String text, Bitmap icon, boolean autoCancel, boolean bypassDnD, int shortTimeout, boolean ongoing, PendingIntent contentIntent, PendingIntent deleteIntent) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
          data.writeString(title);
          data.writeInt(id);
          data.writeString(text);
          if (icon != null) {
            data.writeInt(1);
            icon.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeInt(autoCancel ? 1 : 0);
          data.writeInt(bypassDnD ? 1 : 0);
          data.writeInt(shortTimeout);
          data.writeInt(ongoing ? 1 : 0);
          if (contentIntent != null) {
            data.writeInt(1);
            contentIntent.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          if (deleteIntent != null) {
            data.writeInt(1);
            deleteIntent.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // Flags 0 makes this call block until the service has written its reply.
          remote.transact(1, data, reply, 0);
          // readException rethrows an exception that the service reported in the reply header;
          // otherwise it consumes the header so the binder read below lines up.
          reply.readException();
          return IWLDisplayNotificationData.Stub.asInterface(reply.readStrongBinder());
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void cancelNotification(IWLDisplayNotificationData dn) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
          data.writeStrongBinder(dn != null ? dn.asBinder() : null);
          remote.transact(2, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      public int getNotificationCount() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
          remote.transact(3, data, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      public List getNotifications(int index) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
          data.writeInt(index);
          remote.transact(4, data, reply, 0);
          reply.readException();
          // The list is rebuilt with the WLDisplayNotificationData CREATOR, so each element comes
          // back as a new object on the client.
          return reply.createTypedArrayList(WLDisplayNotificationData.CREATOR);
        } catch (RemoteException e) {
          // The interface method declares no RemoteException, so a transport failure reaches the
          // caller unchecked.
          throw new RuntimeException(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      // One-way call: the service sends no reply.
      public void registerListener(IWLDisplayNotificationListEventListener listener) {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
          data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          // FLAG_ONEWAY makes transact return without waiting, so a failure inside
          // registerListener on the service is not seen here.
          remote.transact(5, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
          throw new RuntimeException(e);
        } finally {
          data.recycle();
        }
      }

      // One-way call: the service sends no reply.
      public void unregisterListener(IWLDisplayNotificationListEventListener listener) {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
          data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          remote.transact(6, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
          throw new RuntimeException(e);
        } finally {
          data.recycle();
        }
      }

      // One-way call: the service sends no reply.
      public void setEnabled(boolean enabled) {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager");
          data.writeInt(enabled ? 1 : 0);
          remote.transact(7, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
          throw new RuntimeException(e);
        } finally {
          data.recycle();
        }
      }
    }
  }

  List getNotifications(int index);

  /**
   * Only these three methods declare RemoteException; the other four throw unchecked exceptions
   * from the Proxy instead.
   */
  int getNotificationCount() throws RemoteException;

  IWLDisplayNotificationData createNotification(String title, int id, String text, Bitmap icon, boolean autoCancel, boolean bypassDnD, int shortTimeout, boolean ongoing, PendingIntent contentIntent, PendingIntent deleteIntent) throws RemoteException;

  void unregisterListener(IWLDisplayNotificationListEventListener listener);

  void cancelNotification(IWLDisplayNotificationData notification) throws RemoteException;

  void registerListener(IWLDisplayNotificationListEventListener listener);

  void setEnabled(boolean enabled);
}
