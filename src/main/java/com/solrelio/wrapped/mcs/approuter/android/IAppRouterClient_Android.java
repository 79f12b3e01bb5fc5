package com.solrelio.wrapped.mcs.approuter.android;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This class is used to register a client with the Android implementation of an AppRouter. It allows
 * the router to notify any registered clients in case of certain events that happen while the router is 
 * operational
 */
public interface IAppRouterClient_Android extends IInterface
{
	/**
	 * This method is called when a new event happens. Each event is identified by 
	 * an eventCode and has a set of payload parameters associated which depend on the type of the event
	 * @param eventCode - identifier of the event
	 * @param param1 - payload parameter 1
	 * @param param2 - payload parameter 2
	 * @param param3 - payload parameter 3
	 * @param data - additional data associated with the event
	 * @throws RemoteException
	 */
	void dispatchMessage(int eventCode, int param1, int param2, String param3, Bundle data) throws RemoteException;
	
	/**
	 * This is the base class implementation of IAppRouterClient_Android
	 *
	 */
	public static abstract class Stub extends Binder implements IAppRouterClient_Android
	{
		private static final String DESCRIPTOR = "com.solrelio.wrapped.mcs.approuter.android.IAppRouterClient_Android";
		static final int TRANSACTION_dispatchMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_dispatchMessage:
			{
				data.enforceInterface(DESCRIPTOR);
				int eventCode = data.readInt();
				int param1 = data.readInt();
				int param2 = data.readInt();
				String param3 = data.readString();
				Bundle _arg4;
				if (0 != data.readInt())
				{
					_arg4 = Bundle.CREATOR.createFromParcel(data);
				} 
				else
				{
					_arg4 = null;
				}
				this.dispatchMessage(eventCode, param1, param2, param3, _arg4);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Used to cast an {@link IBinder} object to an implementation of {@link IAppRouterClient_Android}
		 * @param obj the {@link IBinder} instance to be casted
		 * @return a concrete implementation of {@link IAppRouterClient_Android} that wraps the binder object
		 */
		public static IAppRouterClient_Android asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if (((iface != null) && (iface instanceof IAppRouterClient_Android)))
			{
				return ((IAppRouterClient_Android) iface);
			}
			return new IAppRouterClient_Android.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		private static class Proxy implements IAppRouterClient_Android
		{
			private IBinder remote;

			Proxy(IBinder remote)
			{
				this.remote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return remote;
			}

			@Override
			public void dispatchMessage(int eventCode, int param1, int param2, String param3, Bundle data) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(eventCode);
					_data.writeInt(param1);
					_data.writeInt(param2);
					_data.writeString(param3);
					if ((data != null))
					{
						_data.writeInt(1);
						data.writeToParcel(_data, 0);
					} else
					{
						_data.writeInt(0);
					}
					remote.transact(TRANSACTION_dispatchMessage, _data, null,
							android.os.IBinder.FLAG_ONEWAY);
				} finally
				{
					_data.recycle();
				}
			}

		}
	}
}
