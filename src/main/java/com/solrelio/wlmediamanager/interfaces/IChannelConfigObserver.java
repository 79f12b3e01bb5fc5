/*
 * Delivers channel-configuration change notifications across Binder as a call the sender does not
 * wait on. A receiver extends Stub and implements onChannelConfigChanged, and onTransact turns
 * transaction code 1 into that call. A sender gets an IChannelConfigObserver from asInterface:
 * either the local object itself, or a Proxy that packs the config into a Parcel and sends it with
 * FLAG_ONEWAY and no reply parcel. The request holds the interface token, then an int presence
 * flag, then the config's own fields only when the flag is 1.
 */
package com.solrelio.wlmediamanager.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solrelio.wlmediamanager.WLAudioChannelConfig;

public interface IChannelConfigObserver extends IInterface
{
    void onChannelConfigChanged(WLAudioChannelConfig config);

    abstract static class Stub extends Binder implements IChannelConfigObserver
    {
        public Stub()
        {
            // Registering this object under the descriptor lets queryLocalInterface in asInterface
            // find it when caller and receiver share a process, so no Proxy is built.
            this.attachInterface(this, "com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver");
        }

        public static IChannelConfigObserver asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            else
            {
                IInterface iin = obj.queryLocalInterface("com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver");
                // An in-process caller gets the implementation directly, with no marshalling. Any
                // other binder, including one whose local interface has another type, is wrapped
                // in a new Proxy.
                return (IChannelConfigObserver) (iin != null && iin instanceof IChannelConfigObserver ? (IChannelConfigObserver)iin : new Stub.Proxy(obj));
            }
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch(code)
            {
                case 1:
                    data.enforceInterface("com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver");
                    WLAudioChannelConfig _arg0;
                    // The proxy writes 0 here when the sender passed null. In that case no config
                    // fields follow, and createFromParcel must not run.
                    if(0 != data.readInt())
                    {
                        _arg0 = WLAudioChannelConfig.CREATOR.createFromParcel(data);
                    } else
                    {
                        _arg0 = null;
                    }

                    // Nothing is written to reply, because the proxy sends this code one-way with
                    // a null reply parcel.
                    this.onChannelConfigChanged(_arg0);
                    return true;
                // Answers the descriptor query with the same string used in attachInterface and
                // enforceInterface.
                case 1598968902:
                    reply.writeString("com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IChannelConfigObserver
        {
            private IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return this.remote;
            }

            // One-way call: the stub writes no reply for this code.
            @Override
            public void onChannelConfigChanged(WLAudioChannelConfig config)
            {
                try
                {
                    Parcel _data = Parcel.obtain();

                    try
                    {
                        _data.writeInterfaceToken("com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver");
                        // The presence flag must come before the config's fields, in the order the
                        // stub reads them back.
                        if(config != null)
                        {
                            _data.writeInt(1);
                            config.writeToParcel(_data, 0);
                        } else
                        {
                            _data.writeInt(0);
                        }

                        // The null reply parcel goes with FLAG_ONEWAY, so the caller does not wait
                        // for onChannelConfigChanged to run on the receiving side.
                        this.remote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
                    } finally
                    {
                        // Recycling in finally returns the pooled parcel even when writeToParcel
                        // or transact throws.
                        _data.recycle();
                    }
                } catch (Throwable undeclared)
                {
                    // A RemoteException from transact reaches the caller unchanged but unchecked,
                    // because onChannelConfigChanged declares no checked exception.
                    throw rethrow(undeclared);
                }
            }

            // Rethrows a checked exception without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
            {
                throw (T) thrown;
            }
        }
    }
}
