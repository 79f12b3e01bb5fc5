/*
 * Declares a Binder contract for querying keyboard layouts and keyboards, together with a Stub
 * that maps transaction codes 1 to 12 onto the interface's query methods. Every handled case
 * checks the interface token, calls one method, writes an exception-free reply header and then the
 * result. Strings and string arrays are written as they are, booleans as 1 or 0, and the settings
 * Intent behind a presence flag. The descriptor-query code is answered before the switch, and
 * unknown codes go to Binder.
 */
package com.solrelio.weblink.service.interfaces;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IWLKeyboardManager extends IInterface {

  public String getCurrentLayout();
  public String getKeyboardLabel(String layoutId);
  public boolean isLayoutInstalled(String layoutId);
  public String getLayoutDescription(String layoutId);
  public Intent getSettingsIntent(String layoutId);
  public String[] getKeyboardLayouts();
  public boolean hasHardwareKeyboard();
  public int getLayoutCount();
  public List getKeyboardList();
  public boolean isKeyboardEnabled(String id);
  public boolean isKeyboardAllowed(String id);
  public boolean isLayoutAvailable(String layoutId);

  /**
   * Service-side base class; a subclass implements the query methods and onTransact turns each
   * code into one call.
   */
  abstract class Stub extends Binder implements IWLKeyboardManager {
    public Stub() {
      // Registering under the descriptor lets queryLocalInterface on this binder return this
      // object to callers in the same process.
      this.attachInterface(this, "com.solrelio.weblink.service.interfaces.IWLKeyboardManager");
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // The descriptor-query code skips the switch and goes straight to the descriptor reply at
      // the end of the method.
      if (code != 1598968902) {
        // msg holds the incoming string argument and is then overwritten with the string result in
        // the cases that return one.
        String msg;
        switch (code) {
          case 1:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLKeyboardManager");
            String[] layouts = this.getKeyboardLayouts();
            reply.writeNoException();
            reply.writeStringArray(layouts);
            return true;
          case 2:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLKeyboardManager");
            msg = data.readString();
            msg = this.getLayoutDescription(msg);
            reply.writeNoException();
            reply.writeString(msg);
            return true;
          case 3:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLKeyboardManager");
            msg = data.readString();
            Intent intent = this.getSettingsIntent(msg);
            reply.writeNoException();
            // A null Intent sends only 0; otherwise 1 comes first and the Intent follows, so a
            // reader must check the flag before unparceling.
            if (intent != null) {
              reply.writeInt(1);
              intent.writeToParcel(reply, 1);
            } else {
              reply.writeInt(0);
            }
            return true;
          case 4:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLKeyboardManager");
            msg = this.getCurrentLayout();
            reply.writeNoException();
            reply.writeString(msg);
            return true;
          case 5:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLKeyboardManager");
            msg = data.readString();
            boolean _temp = this.isLayoutInstalled(msg);
            reply.writeNoException();
            // The boolean goes back as an int, 1 for true and 0 for false.
            reply.writeInt(_temp ? 1 : 0);
            return true;
          case 6:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLKeyboardManager");
            msg = data.readString();
            msg = this.getKeyboardLabel(msg);
            reply.writeNoException();
            reply.writeString(msg);
            return true;
          case 7:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLKeyboardManager");
            // result is declared here and reused by cases 9 to 11, which is legal because they
            // share the switch's scope.
            boolean result = this.hasHardwareKeyboard();
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
          case 8:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLKeyboardManager");
            int _result = this.getLayoutCount();
            reply.writeNoException();
            reply.writeInt(_result);
            return true;
          case 9:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLKeyboardManager");
            msg = data.readString();
            result = this.isKeyboardEnabled(msg);
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
          case 10:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLKeyboardManager");
            msg = data.readString();
            result = this.isKeyboardAllowed(msg);
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
          case 11:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLKeyboardManager");
            msg = data.readString();
            result = this.isLayoutAvailable(msg);
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
          case 12:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLKeyboardManager");
            List _result2 = this.getKeyboardList();
            reply.writeNoException();
            // writeList writes each element through Parcel.writeValue, so every element of the
            // returned list must be a type that writeValue supports, or the write throws.
            reply.writeList(_result2);
            return true;
          default:
            return super.onTransact(code, data, reply, flags);
        }
      }
      // Only the descriptor-query code reaches this line; it answers with the descriptor string
      // and reads no token.
      reply.writeString("com.solrelio.weblink.service.interfaces.IWLKeyboardManager");
      return true;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    // Client-side proxy; only the binder accessor is implemented.
    private abstract static class Proxy implements IWLKeyboardManager {
      private IBinder remote;

      @Override
      public IBinder asBinder() {
        return remote;
      }
    }
  }
}
