/*
 * Keeps one process-wide receiver that learns a service's package and class, either from the start
 * intent or from a later connection broadcast, then binds ten named interfaces of that service and
 * hands out their binders. register stores the context and subscribes to the broadcasts. It then
 * binds at once or, when the target is still unknown, broadcasts an activation message a second
 * later. Each connected interface's binder and ServiceConnection are kept in two maps keyed by
 * EServiceInterface under the instance lock. Listeners are told of connect, disconnect and bind
 * failure for each interface, and every rebind starts by dropping the previous bindings.
 */
package com.solrelio.wrapped.weblink.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.weblink.utils.IServiceHandlerNotification.EServiceInterface;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper class for handling finding service, binding and receiving callbacks
 * on connections.
 */
public final class ServiceHandler extends BroadcastReceiver
{
    // The service package name
    private String servicePackage;

    // The service class name to bind to
    private String serviceClass;

    // Handler for posting the interface binding and the delayed activation broadcast
    private Handler handler;

    // The caller context
    private Context context;

    // Binders of all connected interfaces
    private HashMap binders = new HashMap();

    // Connections of all bound interfaces
    private HashMap connections = new HashMap();

    // List of all registered notification listeners
    private ArrayList notificationListeners = new ArrayList();

    /**
     * Action name unique to the calling app, built in register from its package; onReceive accepts
     * it as well as the shared connected action.
     */
    private String connectedAction;

    /**
     * Lazily created by getInstance; all callers share it and its receiver registration.
     */
    private static ServiceHandler instance;

    /**
     * Set by updateFromIntent when the package or class differs from the last values seen, and
     * cleared at the start of each intent that is read.
     */
    private boolean targetChanged;

    /**
     * Last non-blank package read from any intent; register does not clear it, so a repeat of the
     * same target does not count as a change.
     */
    private String lastPackage;

    private String lastClass;

    /**
     * Trimmed package the service must come from; empty means any package is accepted.
     */
    private String requiredPackage;


    private ServiceHandler()
    {
        // The no-argument Handler attaches to the looper of the thread that first calls
        // getInstance, so that thread needs one; interface binding and the delayed activation
        // broadcast run there.
        handler = new Handler();
    }

    /**
     * Binds to the interface of the specified name
     */
    private void bindInterface(final String interfaceName, final EServiceInterface esi)
    {
        // Each interface gets its own connection object, which stores itself in connections once
        // the service connects, so unbindAll can later release exactly that binding.
        ServiceConnection connection =  new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                MCSLogger.log("ServiceHandler", "onServiceConnected: " + esi);
                // Maps are updated under the instance lock, but listeners are called after it is
                // released, so they run without holding it.
                synchronized (ServiceHandler.this)
                {
                    binders.put(esi, service);
                    connections.put(esi, this);
                }
                notifyConnected(esi);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                MCSLogger.log("ServiceHandler", "onServiceDisconnected: " + esi);
                ServiceConnection previousConnection;
                synchronized (ServiceHandler.this)
                {
                    binders.remove(esi);
                    previousConnection = (ServiceConnection)connections.remove(esi);
                }
                notifyDisconnected(esi);
                // The binding is released after a disconnect, so the framework will not reconnect
                // it; only a new bindAllInterfaces pass creates a fresh connection.
                if(previousConnection != null)
                {
                    context.unbindService(previousConnection);
                }
            }
        };
        // A false result covers both a refused bind and a SecurityException; listeners then get
        // onServiceBindFailed for this interface.
        if(!ServiceHandler.bindServiceSafely(context, interfaceName, servicePackage, serviceClass, connection))
        {
            notifyBindFailed(esi);
        }
    }

    /**
     * Binds by explicit component, with the interface name as the intent action. Flags 0 omits
     * BIND_AUTO_CREATE, so this bind does not start the service and connects only while it runs.
     * Returns false instead of throwing when permission is denied.
     */
    public static boolean bindServiceSafely(Context context, String interfaceName, String packageName, String className, ServiceConnection connection) {
        Intent serviceIntent = new Intent(interfaceName);
        serviceIntent.setComponent(new ComponentName(packageName, className));
        boolean result = false;
        try {
            result = context.bindService(serviceIntent, connection, 0);
        }catch (SecurityException e) {
            MCSLogger.logWithThrowable(MCSLogger.ELogType.eWarning, "ServiceHandler", "Failed to bind service", e);
        }
        return result;
    }

    /**
     * Binds all interfaces for the specified service
     */
    private void bindAllInterfaces()
    {
        // Nothing is bound until register has set a context and a non-empty package has been read;
        // the empty strings left by reset fail here.
        if(servicePackage!= null && servicePackage.length() > 0 && context != null)
        {
            // A target from a package other than the required one is ignored silently: current
            // bindings stay and no listener is notified.
            if(!requiredPackage.isEmpty() && servicePackage.compareTo(requiredPackage) != 0)
                return;

            // First unbind all existing interfaces
            unbindAll();
            // Binding is posted, so it runs on the handler's thread after the current call
            // returns, when the disconnect notifications from unbindAll have already been
            // delivered.
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    // Interfaces are bound in this order, and each result arrives separately
                    // through its own connection or as a bind failure.
                    bindInterface("com.solrelio.weblink.service.interfaces.IWLService", EServiceInterface.SERVICE_PUBLIC);
                    bindInterface("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager", EServiceInterface.DISPLAY_NOTIFICATION_MANAGER);
                    bindInterface("com.solrelio.weblink.service.interfaces.IWLVehicleDataReceiver", EServiceInterface.VEHICLE_DATA_RECEIVER);
                    bindInterface("com.solrelio.weblink.service.interfaces.IWLVehicleInfo", EServiceInterface.VEHICLE_INFO);
                    bindInterface("com.solrelio.weblink.service.interfaces.IWLSpeechRecognition", EServiceInterface.SPEECH_RECOGNITION);
                    bindInterface("com.solrelio.weblink.service.interfaces.IWLVirtualConnectionHandler", EServiceInterface.VIRTUAL_CONNECTION_HANDLER);
                    bindInterface("com.solrelio.weblink.service.interfaces.IWLAudioManager", EServiceInterface.AUDIO_MANAGER);
                    bindInterface("com.solrelio.weblink.service.interfaces.IWLAppsServiceManager", EServiceInterface.APPS_SERVICE_MANAGER);
                    bindInterface("com.solrelio.weblink.service.interfaces.IWLAppDispatcherService", EServiceInterface.APP_DISPATCHER_SERVICE);
                    bindInterface("com.solrelio.weblink.service.interfaces.IWLDriverDistractionService", EServiceInterface.DRIVER_DISTRACTION);
                }
            });
        }
    }

    /**
     * Singleton method for accessing the single instance of the class.
     */
    public static synchronized ServiceHandler getInstance()
    {
        // Guarded by the class lock of this synchronized method, so concurrent first calls still
        // create one instance.
        if(instance == null)
        {
            instance = new ServiceHandler();
        }
        return instance;
    }

    /**
     * Read the service package and class from the specified intent
     */
    private void updateFromIntent(Intent intent)
    {
        // A null intent leaves the target and the change flag untouched.
        if(intent != null)
        {
            String packageName = intent.getStringExtra("com.solrelio.weblinkconstant.EXTRA_PACKAGE_NAME");
            // Reset before reading so the flag reflects only this intent; e.g. two intents both
            // naming package a.b and class C give true, then false.
            targetChanged = false;
            // Missing or whitespace-only extras keep the previous servicePackage or serviceClass;
            // right after register has set them to null, such an intent leaves them null and
            // nothing is bound.
            if(packageName != null && packageName.trim().length() > 0)
            {
                packageName = packageName.trim();
                if(lastPackage == null || packageName.compareTo(lastPackage) != 0)
                {
                    targetChanged = true;
                    lastPackage = packageName;
                }
                servicePackage = packageName;
            }

            String className = intent.getStringExtra("com.solrelio.weblinkconstant.EXTRA_CLASS_NAME");
            if(className != null && className.trim().length() > 0)
            {
                className = className.trim();
                if(lastClass == null || className.compareTo(lastClass) != 0)
                {
                    targetChanged = true;
                    lastClass = className;
                }
                serviceClass = className;
            }
        }
    }

    /**
     * Notifies all observers for a connected interface
     */
    private void notifyConnected(EServiceInterface esi)
    {
        // Listeners are copied under the lock and called outside it, so a callback may add or
        // remove listeners without disturbing this loop.
        ArrayList tmp = new ArrayList();
        synchronized (this)
        {
            tmp.addAll(notificationListeners);
        }

        for(Object _notification : tmp)
        {
            IServiceHandlerNotification notification = (IServiceHandlerNotification)_notification;

            notification.onServiceConnected(esi);
        }
    }

    /**
     * Notifies all observers that binding an interface failed
     */
    private void notifyBindFailed(EServiceInterface esi)
    {
        // Same snapshot-then-call pattern as notifyConnected.
        ArrayList tmp = new ArrayList();
        synchronized (this)
        {
            tmp.addAll(notificationListeners);
        }

        for(Object _notification : tmp)
        {
            IServiceHandlerNotification notification = (IServiceHandlerNotification)_notification;

            notification.onServiceBindFailed(esi);
        }
    }

    /**
     * Notifies all observers for a disconnected interface
     */
    private void notifyDisconnected(EServiceInterface esi)
    {
        // Same snapshot-then-call pattern as notifyConnected.
        ArrayList tmp = new ArrayList();
        synchronized (this)
        {
            tmp.addAll(notificationListeners);
        }

        for(Object _notification : tmp)
        {
            IServiceHandlerNotification notification = (IServiceHandlerNotification)_notification;

            notification.onServiceDisconnected(esi);
        }
    }

    /**
     * Unbinds from all interfaces
     */
    private void unbindAll()
    {
        HashMap oldBinders;
        HashMap oldConnections;
        synchronized (this)
        {
            // The maps are swapped for empty ones under the lock, so getBinder returns null for
            // every interface from here on, while the old entries are released outside it.
            oldBinders = binders;
            oldConnections = connections;

            binders = new HashMap();
            connections = new HashMap();
        }

        // Disconnect is reported only for interfaces that had connected, since only those have a
        // binder entry.
        for(Object key: oldBinders.keySet())
        {
            EServiceInterface esi = (EServiceInterface)key;
            notifyDisconnected(esi);
        }

        for(Object connection: oldConnections.values())
        {
            // Unbind failures are ignored so that one failing connection does not stop the rest
            // from being released.
            try
            { context.unbindService((ServiceConnection)connection); }
            catch(Exception ex)
            { }
        }
    }

    /**
     * Gets the binder for a specific service interface
     */
    public IBinder getBinder(EServiceInterface esi)
    {
        synchronized (this)
        {
            // Null when the interface has not connected yet, has disconnected, or was dropped by a
            // rebind or reset.
            return (IBinder)binders.get(esi);
        }
    }

    /**
     * Initialize the service handler with the context, intent received on start of the calling
     * activity and the package name the service must have (empty accepts any)
     */
    public boolean register(Context context, Intent intent, String requiredPackage)
    {
        // Drops the previous registration first, using the old context, so repeated register calls
        // do not leave the receiver registered twice.
        unregisterSelf();
        this.context = context;
        // Target is cleared so only this intent, or a later broadcast, decides what to bind;
        // binders from an earlier target stay until the next bind or reset.
        this.servicePackage = null;
        this.serviceClass = null;
        // Null becomes empty, which bindAllInterfaces treats as accepting any package.
        this.requiredPackage = requiredPackage != null ? requiredPackage.trim() : "";

        String packageName = context.getApplicationInfo().packageName;

        // Suffixing the app's own package gives an action aimed at this app alone.
        connectedAction = "com.solrelio.weblinkconstant.NAME_CONNECTED." + packageName;

        IntentFilter filter = new IntentFilter("com.solrelio.weblinkconstant.NAME_CONNECTED");
        filter.addAction(connectedAction);
        // The host is another app: from API 33 its broadcast reaches an exported receiver only.
        if (Build.VERSION.SDK_INT >= 33)
            this.context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        else
            this.context.registerReceiver(this, filter);

        updateFromIntent(intent);

        if(serviceClass != null && servicePackage != null)
        {
            bindAllInterfaces();
        }

        // Without both package and class, the app announces itself a second later with its own
        // package as the callee name, and binding waits for a connection broadcast in onReceive.
        if(servicePackage == null || serviceClass == null)
        {
            final Intent activatedIntent = new Intent("com.solrelio.weblinkconstant.NAME_APP_ACTIVATED");
            activatedIntent.putExtra("com.solrelio.weblinkconstant.EXTRA_CALLEE_NAME", packageName);
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ServiceHandler.this.context.sendBroadcast(activatedIntent);
                }
            }, 1000);
        }


        // Always returns true; problems surface only through listener callbacks.
        return true;
    }

    /**
     * Reset the service handler
     */
    public void reset()
    {
        // Empty strings rather than null: they fail the non-empty check in bindAllInterfaces.
        servicePackage = "";
        serviceClass = "";
        unbindAll();
        unregisterSelf();
    }

    /**
     * Unregisters this receiver from the current context, if registered
     */
    private void unregisterSelf()
    {
        if(context != null)
        {
            // IllegalArgumentException means the receiver is not registered on this context, e.g.
            // when reset has already unregistered it.
            try
            { context.unregisterReceiver(this); }
            catch(IllegalArgumentException ex)
            { }
        }
    }

    /**
     * Adds an observer for service connectivity to the list of listeners
     */
    public void addListener(IServiceHandlerNotification notification)
    {
        if(notification != null)
        {
            Object[] connectedBinders = null;
            synchronized (this)
            {
                // Remove then add keeps each listener at most once and moves a re-added one to the
                // end of the notification order.
                notificationListeners.remove(notification);
                notificationListeners.add(notification);
            }
            synchronized (this)
            {
                // Interfaces already connected are replayed to this listener alone, outside the
                // lock, so a late listener sees the same onServiceConnected calls as an early one.
                connectedBinders = binders.keySet().toArray();
            }
            if(connectedBinders != null)
            {
                if(connectedBinders != null && connectedBinders.length > 0)
                {
                    for(Object param: connectedBinders)
                    {
                        EServiceInterface esi = (EServiceInterface)param;
                        notification.onServiceConnected(esi);
                    }
                }
            }
        }
    }

    /**
     * Removes an observer from the list of observers
     */
    public void removeListener(IServiceHandlerNotification notification)
    {
        if(notification != null)
        {
            synchronized (this)
            {
                notificationListeners.remove(notification);
            }
        }
    }

    // Called when a connection broadcast is received
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(context == null || intent == null)
            return ;
        String action = intent.getAction();
        // Either connection action is accepted, compared ignoring case; other actions are dropped.
        if(action != null && (action.compareToIgnoreCase(connectedAction) == 0 || action.compareToIgnoreCase("com.solrelio.weblinkconstant.NAME_CONNECTED") == 0))
        {
            // The broadcast's extras may change the package or class, and the rebind drops current
            // bindings first, even when the target is unchanged, unless the required-package check
            // rejects it.
            updateFromIntent(intent);
            if(serviceClass != null && servicePackage != null)
            {
                bindAllInterfaces();
            }
        }
    }
}
