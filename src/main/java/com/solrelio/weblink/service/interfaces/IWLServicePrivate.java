/*
 * Receives Binder calls for a service interface and turns each one into a call on an abstract
 * method that a subclass of Stub implements. onTransact switches on the transaction code, checks
 * the interface token, and reads the arguments from the incoming Parcel in a fixed order. For
 * calls that return a value, it then writes a no-exception marker and the result into the reply.
 * Booleans travel as ints, nullable parcelables carry a leading int flag, and callback or manager
 * arguments arrive as raw binders that are converted by their own interface's Stub.asInterface.
 * The sending side must write each call's arguments in exactly the order its case reads them, or
 * later reads pick up the wrong values.
 */
package com.solrelio.weblink.service.interfaces;

public interface IWLServicePrivate extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.solrelio.weblink.service.interfaces.IWLServicePrivate
	{
		/** Construct the stub and attach it to the interface. */
		public Stub()
		{
			// Registers this object under the descriptor string, so a local queryLocalInterface
			// with the same string finds this instance. Every enforceInterface check and the
			// INTERFACE_TRANSACTION reply below repeat that string, so all of them must change
			// together.
			this.attachInterface(this, "com.solrelio.weblink.service.interfaces.IWLServicePrivate");
		}
		/**
		 * The stub itself is the Binder handed out to callers, so it returns itself.
		 */
		@Override public android.os.IBinder asBinder()
		{
			return this;
		}
		/**
		 * Returning true tells Binder the code was handled. Any code not listed in the switch
		 * falls through to Binder's own handling at the end.
		 */
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				// Answers the framework's descriptor query before any token check, so a caller can
				// learn which interface this binder serves.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					return true;
				}
				case 1:
				{
					// enforceInterface reads the token the caller wrote first and throws if it is
					// not this descriptor. That is why each case calls it before reading any
					// argument.
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					boolean result = this.isActive();
					reply.writeNoException();
					// Booleans go out as ints: true becomes 1 and false becomes 0.
					reply.writeInt(((result)?(1):(0)));
					return true;
				}
				case 2:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.disconnect();
					reply.writeNoException();
					return true;
				}
				case 3:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					boolean result = this.isReady();
					reply.writeNoException();
					reply.writeInt(((result)?(1):(0)));
					return true;
				}
				case 4:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					// The message is read first and its data second, matching the order in which
					// the caller wrote them. Swapping either side would silently swap the two
					// arguments.
					java.lang.String message = data.readString();
					java.lang.String messageData = data.readString();
					this.sendMessage(message, messageData);
					reply.writeNoException();
					return true;
				}
				case 5:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					// The callback arrives as a raw binder and is turned into the callback type by
					// that interface's Stub.asInterface before it is passed on.
					this.addNotificationCallback(com.solrelio.weblink.service.interfaces.IWLServicePrivateNotification.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 6:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.setState(data.readInt());
					reply.writeNoException();
					return true;
				}
				case 7:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					int result = this.getPort();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case 8:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					// The label id is the only argument, and the looked-up string goes back
					// through writeString after the no-exception marker.
					java.lang.String result = this.getLabel(data.readInt());
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				case 9:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					int[] result = this.getIds();
					reply.writeNoException();
					// writeIntArray writes the length and then each element. A null array is
					// written with length -1, so the caller can tell it apart from an empty one.
					reply.writeIntArray(result);
					return true;
				}
				case 10:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					android.os.IInterface result = this.getKeyboardManager();
					reply.writeNoException();
					// A returned manager travels as its binder. A null manager is sent as a null
					// binder, so the caller receives null rather than a failure.
					reply.writeStrongBinder(((result!=null)?(result.asBinder()):(null)));
					return true;
				}
				case 11:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					// Any nonzero int counts as true; for example, a caller that wrote 5 gets
					// setMuted(true). Unlike the void calls with codes 2, 4, 5 and 6, this case
					// writes nothing to the reply, not even the no-exception marker. The same
					// holds for every later case that returns nothing.
					this.setMuted((0!=data.readInt()));
					return true;
				}
				case 12:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.setScreenOn((0!=data.readInt()));
					return true;
				}
				case 13:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					java.lang.String result = this.getDeviceName();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				case 14:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					// createTypedArray reads a count and then builds each element through the
					// CREATOR. A count of -1 yields a null array.
					this.setAppList(data.createTypedArray(com.solrelio.weblink.service.interfaces.WLAppInfoParcelable.CREATOR));
					return true;
				}
				case 15:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					android.hardware.usb.UsbAccessory usbAccessory;
					// A nullable parcelable is preceded by an int flag. A flag of 0 means null and
					// nothing more is read for it. Any other value means the accessory's fields
					// follow and are rebuilt by its CREATOR.
					if ((0!=data.readInt())) {
						usbAccessory = android.hardware.usb.UsbAccessory.CREATOR.createFromParcel(data);
					}
					else {
						usbAccessory = null;
					}
					this.onAccessoryAttached(usbAccessory);
					return true;
				}
				case 16:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.setAudioMuted((0!=data.readInt()));
					return true;
				}
				case 17:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.setForeground((0!=data.readInt()));
					return true;
				}
				case 18:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.setTimeout(data.readInt());
					return true;
				}
				case 19:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					android.content.Intent intent;
					if ((0!=data.readInt())) {
						// Uses the same flag-then-parcelable layout as the accessory case. Here
						// the boolean from handleIntent is written back as 1 or 0.
						intent = android.content.Intent.CREATOR.createFromParcel(data);
					}
					else {
						intent = null;
					}
					boolean result = this.handleIntent(intent);
					reply.writeNoException();
					reply.writeInt(((result)?(1):(0)));
					return true;
				}
				case 20:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.reset();
					return true;
				}
				case 21:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					boolean result = this.isRunning();
					reply.writeNoException();
					reply.writeInt(((result)?(1):(0)));
					return true;
				}
				case 22:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.setAccessibilityService(com.solrelio.weblink.service.interfaces.IWLAccessibilityService.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case 23:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					int result = this.getMode();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case 24:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					java.lang.String result = this.getErrorText(data.readInt());
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				case 25:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.setPermissionManager(com.solrelio.weblink.service.interfaces.IPermissionManager.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case 26:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.setAnalyticsManager(com.solrelio.weblink.service.interfaces.IAnalyticsManager.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case 27:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					android.os.IInterface result = this.getClientActionManager();
					reply.writeNoException();
					reply.writeStrongBinder(((result!=null)?(result.asBinder()):(null)));
					return true;
				}
				case 28:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.setTitle(data.readString());
					return true;
				}
				case 29:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.registerNotificationListener(com.solrelio.weblink.service.interfaces.IWLNotificationListenerService.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case 30:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					boolean result = this.isEnabled();
					reply.writeNoException();
					reply.writeInt(((result)?(1):(0)));
					return true;
				}
				case 31:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					// The property name is read before its value. Both are strings, and neither
					// gets a reply.
					java.lang.String property = data.readString();
					java.lang.String value = data.readString();
					this.setProperty(property, value);
					return true;
				}
				case 32:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.refresh();
					return true;
				}
				case 33:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					// The option id is read before its flag. The flag is converted like the other
					// booleans, so option 3 sent with 0 becomes setOption(3, false).
					int option = data.readInt();
					boolean enabled = (0!=data.readInt());
					this.setOption(option, enabled);
					return true;
				}
				case 34:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					int result = this.getStatus();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case 35:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					java.lang.String result = this.getSessionId();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				case 36:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					int result = this.getLevel();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case 37:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					int result = this.getVersion();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case 38:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					int result = this.getPriority();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case 39:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					java.util.Map result = this.getSettings();
					reply.writeNoException();
					// writeMap writes the entry count and then each key and value using Parcel's
					// generic value encoding. Any key or value of a type Parcel cannot write makes
					// this call throw.
					reply.writeMap(result);
					return true;
				}
				case 40:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					int result = this.getCount();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case 41:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.setBluetoothManager(com.solrelio.weblink.service.interfaces.IBluetoothManager.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case 42:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.shutdown();
					return true;
				}
				case 43:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.setWifiHandler(com.solrelio.weblink.service.interfaces.IWLWifiAdapterHandler.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case 44:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					com.solrelio.weblink.service.interfaces.WLGenericDeviceParcelable device;
					if ((0!=data.readInt())) {
						// A null device is signalled by the same leading 0 flag, so setDevice must
						// accept null.
						device = com.solrelio.weblink.service.interfaces.WLGenericDeviceParcelable.CREATOR.createFromParcel(data);
					}
					else {
						device = null;
					}
					this.setDevice(device);
					return true;
				}
				case 45:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.release();
					return true;
				}
				case 46:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.setWifiDirectManager(com.solrelio.weblink.service.interfaces.IHostWiFiDirectManager.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case 47:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					this.setRunInBackground((0!=data.readInt()));
					return true;
				}
				case 48:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					// Seven arguments are read in order: five strings, with the timeout also sent
					// as a string, then the default answer as an int flag, then the popup callback
					// binder. Nothing is written to the reply.
					java.lang.String action = data.readString();
					java.lang.String title = data.readString();
					java.lang.String message = data.readString();
					java.lang.String buttonText = data.readString();
					java.lang.String timeout = data.readString();
					boolean defaultAnswer = (0!=data.readInt());
					com.solrelio.weblink.service.interfaces.IPopupNotification notificationCallback = com.solrelio.weblink.service.interfaces.IPopupNotification.Stub.asInterface(data.readStrongBinder());
					this.showPopup(action, title, message, buttonText, timeout, defaultAnswer, notificationCallback);
					return true;
				}
				case 49:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
					boolean result = this.isAvailable();
					reply.writeNoException();
					reply.writeInt(((result)?(1):(0)));
					return true;
				}
			}
			// Codes not handled above go to Binder's default onTransact. It serves the
			// framework-defined codes and returns false for the rest.
			return super.onTransact(code, data, reply, flags);
		}
		/**
		 * Caller-side type that keeps the remote binder in remote and returns it from asBinder.
		 */
		private static abstract class Proxy implements com.solrelio.weblink.service.interfaces.IWLServicePrivate
		{
			private android.os.IBinder remote;
			@Override public android.os.IBinder asBinder()
			{
				return remote;
			}
		}
	}
	/**
	 * The declaration order here does not follow the transaction codes. Each method's code is
	 * fixed only by its case in onTransact; for example, isActive is 1 and reset is 20. Reordering
	 * these declarations changes nothing on the wire, while renumbering a case breaks every
	 * existing caller.
	 */
	public boolean isActive();
	public void disconnect();
	public void reset();
	public boolean isReady();
	/**
	 * Receives null whenever the caller's presence flag was 0.
	 */
	public void onAccessoryAttached(android.hardware.usb.UsbAccessory usbAccessory);
	public int getPort();
	public int getMode();
	public void sendMessage(java.lang.String message, java.lang.String data);
	/**
	 * Receives null when the caller sent a 0 flag. The boolean answer is the only value returned
	 * to the caller.
	 */
	public boolean handleIntent(android.content.Intent intent);
	public int getStatus();
	public int getLevel();
	public java.lang.String getLabel(int labelID);
	public java.lang.String getErrorText(int labelID);
	public int getVersion();
	public void setWifiHandler(com.solrelio.weblink.service.interfaces.IWLWifiAdapterHandler handler);
	public void setBluetoothManager(com.solrelio.weblink.service.interfaces.IBluetoothManager btService);
	public void setWifiDirectManager(com.solrelio.weblink.service.interfaces.IHostWiFiDirectManager btService);
	public com.solrelio.weblink.service.interfaces.IWLKeyboardManager getKeyboardManager();
	public void setProperty(java.lang.String property, java.lang.String value);
	public void setAccessibilityService(com.solrelio.weblink.service.interfaces.IWLAccessibilityService accessibilityService);
	public void addNotificationCallback(com.solrelio.weblink.service.interfaces.IWLServicePrivateNotification notificationCallback);
	public void setState(int state);
	public void registerNotificationListener(com.solrelio.weblink.service.interfaces.IWLNotificationListenerService notificationListener);
	public void setMuted(boolean isMuted);
	public void setScreenOn(boolean isScreeOn);
	public void setAudioMuted(boolean isMuted);
	public java.lang.String getDeviceName();
	public com.solrelio.weblink.service.interfaces.IClientActionRequestManager getClientActionManager();
	public void refresh();
	public boolean isRunning();
	public int getPriority();
	public void setOption(int option, boolean enabled);
	public void setAppList(com.solrelio.weblink.service.interfaces.WLAppInfoParcelable[] appList);
	public void setPermissionManager(com.solrelio.weblink.service.interfaces.IPermissionManager manager);
	public void setAnalyticsManager(com.solrelio.weblink.service.interfaces.IAnalyticsManager manager);
	public java.util.Map getSettings();
	public void shutdown();
	public void setTimeout(int timeout);
	public void release();
	public java.lang.String getSessionId();
	public void setForeground(boolean foregound);
	public void setDevice(com.solrelio.weblink.service.interfaces.WLGenericDeviceParcelable device);
	public void setTitle(java.lang.String title);
	public boolean isEnabled();
	public int getCount();
	public int[] getIds();
	public void setRunInBackground(boolean runInBackground);
	/**
	 * The timeout arrives as a string rather than an int, so any parsing is left to the
	 * implementation.
	 */
	public void showPopup(java.lang.String action, java.lang.String title, java.lang.String message, java.lang.String buttonText, java.lang.String timeout, boolean defaultAnswer, com.solrelio.weblink.service.interfaces.IPopupNotification notificationCallback);
	public boolean isAvailable();
}
