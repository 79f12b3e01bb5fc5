/*
 * Carries vehicle data as a Bundle over Binder. The Proxy writes the interface token, a presence
 * flag and the Bundle, then sends transaction 1 without waiting for a reply. Stub.onTransact reads
 * them back in the same order and calls receiveVehicleData.
 */
package com.solrelio.weblink.service.interfaces;

public interface IWLVehicleDataReceiver extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.solrelio.weblink.service.interfaces.IWLVehicleDataReceiver
	{
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, "com.solrelio.weblink.service.interfaces.IWLVehicleDataReceiver");
		}
		@Override public android.os.IBinder asBinder()
		{
			return this;
		}
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString("com.solrelio.weblink.service.interfaces.IWLVehicleDataReceiver");
					return true;
				}
				case 1:
				{
					data.enforceInterface("com.solrelio.weblink.service.interfaces.IWLVehicleDataReceiver");
					android.os.Bundle vehicleData;
					// A flag of 0 stands for a null Bundle: the implementation receives null and
					// no Bundle bytes are read.
					if ((0!=data.readInt())) {
						vehicleData = android.os.Bundle.CREATOR.createFromParcel(data);
					}
					else {
						vehicleData = null;
					}
					this.receiveVehicleData(vehicleData);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements com.solrelio.weblink.service.interfaces.IWLVehicleDataReceiver
		{
			private android.os.IBinder remote;
			@Override public android.os.IBinder asBinder()
			{
				return remote;
			}
			@Override public void receiveVehicleData(android.os.Bundle vehicleData)
			{
				android.os.Parcel data = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IWLVehicleDataReceiver");
					if (vehicleData != null) {
						data.writeInt(1);
						vehicleData.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					// FLAG_ONEWAY with a null reply Parcel makes the call return without waiting
					// for the receiver. The catch below swallows any RemoteException, so the
					// caller never learns whether delivery failed.
					remote.transact(1, data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				catch (android.os.RemoteException e) {
				}
				finally {
					// The Parcel came from Parcel.obtain's pool and is returned to it on every
					// path, including after an exception.
					data.recycle();
				}
			}
		}
	}
	public void receiveVehicleData(android.os.Bundle data);
}
