/*
 * Android service hosting an app router. Subclasses build the router and layers in initRouter, and
 * the binder stub exposes router operations to other processes, wrapping their servers and startup
 * configs in bridge objects. onCreate must run first: it sets up logging, the memory pool, the
 * connections map and the Bluetooth connection method before initRouter, then registers for
 * incoming connection requests. Ports opened through openDataLayer are tracked in a map keyed by
 * address, and incoming connections are matched to them by listening address. Log lines and device
 * events are posted to a Handler, which forwards each one to every registered client.
 */
package com.solrelio.wrapped.mcs.approuter.android;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.solrelio.wrapped.mcs.approuter.AppID;
import com.solrelio.wrapped.mcs.approuter.IAppRouter;
import com.solrelio.wrapped.mcs.bluetooth.android.BluetoothConnectionMethod;
import com.solrelio.wrapped.mcs.common.IMCSConnectionAddress;
import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.common.IMCSMultiPointLayer;
import com.solrelio.wrapped.mcs.common.IMCSMultiPointLayerNotification;
import com.solrelio.wrapped.mcs.common.IMCSMultiPointListeningLayerNotification;
import com.solrelio.wrapped.mcs.common.MCSException;
import com.solrelio.wrapped.mcs.common.MemoryPool;
import com.solrelio.wrapped.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.wrapped.mcs.connectionmanager.EConnectionResult;
import com.solrelio.wrapped.mcs.connectionmanager.IConnectionMethodNotification;
import com.solrelio.wrapped.mcs.connectionmanager.PeerDevice;
import com.solrelio.wrapped.mcs.gateway.GatewayLayerBase;
import com.solrelio.wrapped.mcs.logger.IMCSLogHandler;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.logger.android.LoggerAndroid;
import com.solrelio.wrapped.mcs.tcpip.TCPIPAddress;
import com.solrelio.wrapped.mcs.tcpip.TCPIPAddressPool;
import com.solrelio.wrapped.mcs.tcpip.TCPIPPacketPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AppRouterService_Base extends Service implements IConnectionMethodNotification {
    /**
     * Not assigned here; the binder methods use it directly, and only startAppServer checks it for
     * null.
     */
    protected IAppRouter appRouter;
    /**
     * Must be set by initRouter, since onCreate registers layerNotification on it right afterwards
     * and onDestroy removes it.
     */
    protected IMCSMultiPointLayer multiPointLayer;
    /**
     * Not assigned in this class, so a subclass must set it before openDataLayer or closeDataLayer
     * is called.
     */
    protected GatewayLayerBase gatewayLayer;
    /**
     * Fixed address bytes combined with a caller's port to form each connection key; because they
     * never change, the port alone tells entries apart.
     */
    protected static final byte[] localAddress = new byte[]{(byte) 192, (byte) 168, 0, 1};
    /**
     * Maps each opened TCPIPAddress to its MCSDataLayer_Android. It is created in onCreate, and
     * the binder methods lock on it.
     */
    private HashMap connections;
    private BluetoothConnectionMethod bluetoothMethod = null;
    /**
     * Registered client callbacks; every access locks on the list itself.
     */
    private ArrayList clients = new ArrayList();
    /**
     * Returned by onBind. Each method translates Android-side types to router types and turns
     * MCSException into a null return or a log line.
     */
    private final IAppRouter_Android.Stub binder = new IAppRouter_Android.Stub() {
        @Override
        public void sendMessage(AppMessage_Android msgAndroid) {
            appRouter.sendMessage(msgAndroid);
        }

        @Override
        public AppID_Android getAppID(String _appName) {
            try {
                // A failed lookup reaches the remote caller as null rather than as an exception.
                return new AppID_Android(appRouter.getAppID(_appName));
            } catch (MCSException e) {
                return null;
            }
        }

        @Override
        public void unregisterAppServer(AppID_Android app) {
            try {
                appRouter.unregisterAppServer(app);
            } catch (MCSException e) {
                MCSLogger.logFormatted(MCSLogger.errorLevel, "AppRouterService", app.name + " App Server Unregister ERROR");
            }
        }

        @Override
        public void startAppServer(AppID_Android app, IAppServer_Android server) {
            // Read once into a local, so the null check and the call see the same reference.
            IAppRouter router = appRouter;
            if (router != null) {
                try {
                    // The remote server is wrapped so the router can call it as an ordinary
                    // IAppServer.
                    router.startAppServer(app, new AppServerBridge(server));
                    MCSLogger.logFormatted(MCSLogger.debugLevel, "AppRouterService", app.name + " App Server Started");
                } catch (MCSException e) {
                    MCSLogger.logFormatted(MCSLogger.debugLevel, "AppRouterService", app.name + " App Server Start ERROR");
                }
            } else {
                MCSLogger.logFormatted(MCSLogger.debugLevel, "AppRouterService", app.name + " App Server Start ROUTER NULL");
            }
        }

        @Override
        public AppID_Android registerAppServer(String appName, IStartupConfig_Android startupConfig) {
            try {
                // The remote startup config is wrapped in a bridge, just as servers are in
                // startAppServer.
                AppID newAppID = appRouter.registerAppServer(appName, new StartupConfigBridge(startupConfig));
                MCSLogger.logFormatted(MCSLogger.debugLevel, "AppRouterService", appName + " App Server Registered");
                return new AppID_Android(newAppID);
            } catch (MCSException e) {
                MCSLogger.logFormatted(MCSLogger.debugLevel, "AppRouterService", appName + " App Server Register ERROR");
                return null;
            }
        }

        @Override
        public void stopAppServer(AppID_Android app) {
            try {
                appRouter.stopAppServer(app);
                MCSLogger.logFormatted(MCSLogger.debugLevel, "AppRouterService", app.name + " App Server Stopped");
            } catch (MCSException e) {
                MCSLogger.logFormatted(MCSLogger.debugLevel, "AppRouterService", app.name + " App Server Stop ERROR");
            }
        }

        @Override
        public IMCSDataLayer_Android openDataLayer(AppID_Android app, int port) {
            IMCSDataLayer_Android dataLayer = null;
            TCPIPAddress address = new TCPIPAddress(localAddress, port);
            boolean contains = false;
            // The check and the insert happen under one lock, so two callers racing for the same
            // port cannot both open it; the loser gets null and a log line.
            synchronized (connections) {
                contains = connections.containsKey(address);
                if (!contains) {
                    gatewayLayer.openPort(address);

                    // The returned layer has no underlying connection yet; newConnectionRequested
                    // attaches one when a peer connects to this address.
                    dataLayer = new MCSDataLayer_Android();
                    connections.put(address, dataLayer);
                }
            }
            if (contains) {
                MCSLogger.logInfo("MTPLayer", "Connection on this port is already opened: " + port);
            }

            return dataLayer;
        }

        @Override
        public void closeDataLayer(AppID_Android app, IMCSDataLayer_Android dataLayer) {
            if (dataLayer != null) {
                // Close errors are ignored so that the map entry and its port are still released.
                try {
                    dataLayer.closeConnection();
                } catch (Exception e) {
                }

                synchronized (connections) {
                    // Entries are matched by identity and removed through the iterator, so the map
                    // can be changed while it is being walked; each key mapped to this layer has
                    // its port closed.
                    Iterator iterator = connections.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        if (entry.getValue() == dataLayer) {
                            iterator.remove();
                            gatewayLayer.closePort((IMCSConnectionAddress) entry.getKey());
                        }
                    }
                }
            }
        }

        @Override
        public void registerClient(IAppRouterClient_Android client) {
            synchronized (clients) {
                clients.add(client);
            }
        }

        @Override
        public void unregisterClient(IAppRouterClient_Android client) {
            synchronized (clients) {
                clients.remove(client);
            }
        }

        @Override
        public void connectDevice(BluetoothDevice device) {
            // bluetoothMethod stays null until onCreate runs, and null devices are ignored.
            if (device != null && bluetoothMethod != null) {
                bluetoothMethod.connectDevice(device);
            }
        }
    };


    /**
     * Called once from onCreate. Its result is not checked, but multiPointLayer must be set when
     * it returns.
     */
    protected abstract boolean initRouter();

    /**
     * Binds each incoming connection to the data layer that openDataLayer opened on the listening
     * address.
     */
    private final IMCSMultiPointLayerNotification layerNotification = new IMCSMultiPointListeningLayerNotification() {
        @Override
        public boolean newConnectionRequested(IMCSMultiPointLayer mcsMultiPointLayer,
                                              IMCSConnectionAddress remoteAddress, IMCSConnectionAddress listeningAddress,
                                              byte[] data) {
            // Only addresses opened through openDataLayer have an entry; a request on any other
            // address finds null and is refused.
            MCSDataLayer_Android dataLayer = (MCSDataLayer_Android) connections.get(listeningAddress);
            boolean result = false;
            if (dataLayer != null) {
                // A port serves one peer at a time, so a request while a peer is connected returns
                // false.
                if (!dataLayer.isConnected()) {
                    try {
                        // Accepting means creating a real data layer and attaching it to the
                        // Android wrapper; a null layer or an MCSException leaves result false.
                        IMCSDataLayer layer = multiPointLayer.createDataLayer(remoteAddress, listeningAddress);
                        if (layer != null) {
                            dataLayer.setDataLayer(layer);
                            result = true;
                        }
                    } catch (MCSException e) {
                        MCSLogger.logInfo("HttpLayer.newConnectionRequested", e.toString());
                    }
                } else {
                    MCSLogger.logInfo("MTPLayer", "Other client is already connected to this port");
                }
            }
            return result;
        }

        // Closing is not tracked here, so the wrapper stays in the map until closeDataLayer
        // removes it.
        @Override
        public void connectionClosed(IMCSDataLayer dataLayer,
                                     IMCSConnectionAddress localAddress, IMCSConnectionAddress remoteAddress) {
        }
    };
    /**
     * Created with no looper argument, so it runs on the thread that builds the service. It
     * forwards what, arg1, arg2, a String obj and the Bundle to each client.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (clients) {
                // Walking backwards lets the client at index i be removed without skipping the
                // next one; a client whose call throws RemoteException is dropped.
                for (int i = clients.size() - 1; i >= 0; i--) {
                    IAppRouterClient_Android client = (IAppRouterClient_Android) clients.get(i);

                    try {
                        String data = null;
                        // Only String objects are passed through; anything else becomes null.
                        if (msg.obj instanceof String) {
                            data = (String) msg.obj;
                        }
                        client.dispatchMessage(msg.what, msg.arg1, msg.arg2, data, msg.getData());
                    } catch (RemoteException e) {
                        clients.remove(i);
                    }
                }
            }
        }
    };
    /**
     * Turns every MCSLogger line into a handler message with what 11 and both args -1, so clients
     * receive the logs through dispatchMessage.
     */
    private final IMCSLogHandler logHandler = new IMCSLogHandler() {
        public void log(MCSLogger.ELogType type, String label, String text) {
            String str = text;
            if (label != null) {
                // For example, label "Net" and text "up" become "Net: up".
                str = label + ": " + text;
            }
            handler.obtainMessage(11, -1, -1, str).sendToTarget();
        }

        public void logWithThrowable(MCSLogger.ELogType type, String label, String text, Throwable t) {
            String str = text + " -> " + t.getMessage();
            log(type, label, str);
        }

        public void logMessage(MCSLogger.ELogType type, String text) {
            // Message-only entries are sent without a type or label.
            log(null, null, text);
        }
    };

    /**
     * Device events become handler messages: a lost device and a failed connect both use code 5
     * with a "toast" text, while a successful connect uses code 4 with the device name and
     * address.
     */
    public void onDeviceDisconnected(ConnectionMethod connectionMethod, PeerDevice disconnectedDevice) {
        Message msg = handler.obtainMessage(5);
        Bundle b = new Bundle();
        b.putString("toast", "Device connection was lost");
        msg.setData(b);
        handler.sendMessage(msg);
    }

    public boolean onDeviceConnected(ConnectionMethod method, PeerDevice device, IMCSDataLayer dataLayer) {
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getLabel());
        bundle.putString("device_address", device.getAddress());
        msg.setData(bundle);
        handler.sendMessage(msg);
        return true;
    }

    public void onDeviceConnectFailed(ConnectionMethod connectionMethod,
                                       PeerDevice deviceAddress, EConnectionResult result) {
        Message msg = handler.obtainMessage(5);
        Bundle b = new Bundle();
        b.putString("toast", "Unable to connect device");
        msg.setData(b);
        handler.sendMessage(msg);
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Logging is set up first so that errors in the later steps are reported.
        MCSLogger.addHandler(logHandler);
        MCSLogger.addHandler(new LoggerAndroid());

        try {
            // A pool failure is only logged, and startup continues.
            MemoryPool.init(16384, 1024);
        } catch (MCSException e) {
            MCSLogger.logFormatted(MCSLogger.errorLevel, "INIT Memory Pool", e.toString());
        }

        // Created before initRouter registers the notification and before any binder call can use
        // it; it is null until this point.
        connections = new HashMap();

        bluetoothMethod = new BluetoothConnectionMethod(this);
        bluetoothMethod.setNotification(this);

        boolean requestStartBTMethod = false;
        // The Bluetooth method is started only when its state reads 0.
        if (bluetoothMethod.getState() == 0) {
            requestStartBTMethod = true;
        }

        if (requestStartBTMethod) {
            bluetoothMethod.start2();
        }

        MemoryPool.setReuse(true);
        MemoryPool.setStrict(false);
        TCPIPPacketPool.setReusable(false);
        TCPIPAddressPool.setReusable(false);

        // The subclass builds the router here, and multiPointLayer must be non-null afterwards or
        // the next line throws.
        initRouter();
        multiPointLayer.addNotification(layerNotification);
        Toast.makeText(getApplicationContext(), "App Router Service Started", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        // Only the notification is detached; nothing else is torn down here.
        multiPointLayer.removeNotification(layerNotification);
    }
}
