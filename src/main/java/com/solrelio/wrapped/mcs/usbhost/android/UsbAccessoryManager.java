package com.solrelio.wrapped.mcs.usbhost.android;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@TargetApi(12)
public class UsbAccessoryManager
{
	private static final String TAG = UsbAccessoryManager.class.getSimpleName();
	/**
	 * Must match in both the receiver's filter and the permission intent, or results are never
	 * delivered.
	 */
	protected static final String ACTION_USB_PERMISSION = "com.solrelio.wrapped.mcs.USB_PERMISSION";
	
	/** The manager instance used to access USB devices
	 */
	private UsbManager m_usbManager = null;
	
	/** Callback interface to notify the parent object about changes in the list of accessories
	 */
	public interface IUsbAccessoryNotification
	{
		void onUsbAccessoryUpdate();
		
	}
	private IUsbAccessoryNotification m_usbUpdateListener = null;

	private Handler m_handler = new Handler(); 
	
	/** Thread responsible for USB device discovery
	 */
	public class ScanThread extends Thread
	{
		public ScanThread()  
		{
			setName(TAG + "_" + ScanThread.class.getSimpleName());
			m_stopRequested = false;
		}

		/**
		 * Volatile because interrupt() sets it from another thread while run() reads it.
		 */
		private volatile boolean m_stopRequested = false;
	    
	    @Override
	    public void interrupt()
	    {
	    	m_stopRequested = true;
	        super.interrupt();
	    }
		
		@Override
		public void run()
		{
			// clear any previously found devices
			synchronized (UsbAccessoryManager.this)
			{
				m_detectedDevices.clear();
				m_attachedDevices.clear();
				m_pendingIntents.clear();
				m_ignoredDevices.clear();
				m_failedDevices.clear();
			}
			
			MCSLogger.log(TAG, "USB scan thread started");
			
			while (!m_stopRequested)
			{
				boolean updateRequired = false;
				// get the list of attached devices
				final HashMap<String, UsbDevice> devices = m_usbManager.getDeviceList();
				
				// Shares the lock with the permission receiver and the
				// isPermissionRequested/isRejected queries.
				synchronized (UsbAccessoryManager.this)
				{
					// detect any removed devices
					Iterator<Map.Entry<String, UsbDevice>> iterator = m_detectedDevices.entrySet().iterator();
	                while (iterator.hasNext()) {
	                	Map.Entry<String, UsbDevice> entry = iterator.next();
	                    // A device is gone when its name has left the manager's list. Its
	                    // rejection and failure marks are dropped, so a reattached device starts
	                    // fresh.
	                    if (!devices.containsKey(entry.getKey()))
	                    {
	                    	// if a device has been removed, call the notification callback
	    	                iterator.remove();
	    					m_attachedDevices.remove(entry.getKey());
							m_ignoredDevices.remove(entry.getValue());
							m_failedDevices.remove(entry.getValue());
	    	                updateRequired = true;
	                    }
	                }
				}
                // Remove the devices that are already known.
                for (Iterator<Map.Entry<String, UsbDevice>> it = m_detectedDevices.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry<String, UsbDevice> entry = it.next();
					// What remains in devices afterwards are only the newly attached ones.
					devices.remove(entry.getKey());
				}

				// if devices were added or removed, call the notification callback
                if (0 < devices.size() || updateRequired)
				{
					m_detectedDevices.putAll(devices);
					if (null != m_usbUpdateListener)
					m_usbUpdateListener.onUsbAccessoryUpdate();
				}
				
				try 
				{
					// Polling interval: attach and detach are noticed within about one second.
					Thread.sleep(1000);					
				} catch (InterruptedException e) 
				{
					// An interrupt that lands during the sleep ends the loop. One that lands
					// elsewhere is still caught through the flag at the next check.
					m_stopRequested = true;
				}
			}
			MCSLogger.log(TAG, "Thread FINISH!");
		}
	}
	
	/** Map storing all detected USB devices
	 */
	private Map<String, UsbDevice> m_detectedDevices = null;
	/** Map storing the devices for which a permission result was received
	 */
	private Map<String, UsbDevice> m_attachedDevices = null;

	/**
	 * Sent as AOA identification strings 0 to 5 in this order. All must be non-null, because
	 * setupAOAConnection calls getBytes on each.
	 */
	private String m_manufacturer, m_modelName, m_description, m_version, m_uri, m_serialNumber;

	/** Scanning thread
	 */
	private ScanThread m_scanThread = null;

	/** Map of devices for which permission has been requested
	 */
	private Map<String, PendingIntent> m_pendingIntents = null;

	/** List of devices that have been rejected
	 */
	private List<UsbDevice> m_ignoredDevices = null;
	
	/** List of devices that didn't have the AOA protocol implemented
	 */
	private List<UsbDevice> m_failedDevices = null;
	
	/** Construct the UsbAccessoryManager
	 * 
	 * @param context
	 *            Context used to access USB devices
	 */
	public UsbAccessoryManager(Context context, String m_manufacturer, String m_modelName, 
			String m_description, String m_version, String m_uri, String m_serialNumber)
	{
		// get a reference to the USB manager
		m_usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// create the receiver
		m_usbReceiver = new USBReceiver();
		
		this.m_manufacturer = m_manufacturer;
		this.m_modelName = m_modelName;
		this.m_description = m_description;
		this.m_version = m_version;
		this.m_uri = m_uri;
		this.m_serialNumber = m_serialNumber;
		
		m_detectedDevices = new HashMap<String, UsbDevice>();
		m_pendingIntents = new HashMap<String, PendingIntent>();
		m_attachedDevices = new HashMap<String, UsbDevice>();
		m_ignoredDevices = new ArrayList<UsbDevice>();
		m_failedDevices = Collections.synchronizedList(new ArrayList<UsbDevice>());
	}
	

	/** Perform the AOA protocol handshake
	 * 
	 * @param mConnection
	 *            the USB connection to be used
	 */
	private boolean setupAOAConnection(UsbDeviceConnection mConnection)
	{
		boolean ret = true;

		byte[] bufA = new byte[2];

		// AOA "get protocol" vendor request (device-to-host, code 51). A negative length means the
		// transfer failed and no identification strings are sent.
		int len = mConnection.controlTransfer(0xC0, 51, 0, 0, bufA, 2, 0);
		if (0 > len)
		{
			ret = false;
			MCSLogger.log(TAG, "Error starting transfer control " + len);
		} 
		else
		{
			// Little-endian protocol version from the two reply bytes: {0x02, 0x00} gives 2. It is
			// only logged and does not gate the handshake.
			int protocol = bufA[1] << 8 | bufA[0];

			byte[] bufB = m_manufacturer.getBytes();
			// Each AOA identification string goes out with code 52, and its index (0 to 5) picks
			// the field. Any failure stops the chain, and START is then never sent.
			len = mConnection.controlTransfer(0x40, 52, 0, 0, bufB, bufB.length, 0);
			if (0 > len)
			{
				ret = false;
				MCSLogger.log(TAG, "Error transfering manufacturer " + len);
			}
			else
			{
				byte[] bufC = m_modelName.getBytes();
				len = mConnection.controlTransfer(0x40, 52, 0, 1, bufC, bufC.length, 0);
				if (0 > len)
				{
					ret = false;
					MCSLogger.log(TAG, "Error transfering modelName " + len);
				}
				else
				{
					byte[] bufD = m_description.getBytes();
					len = mConnection.controlTransfer(0x40, 52, 0, 2, bufD, bufD.length, 0);
					if (0 > len)
					{
						ret = false;
						MCSLogger.log(TAG, "Error transfering description " + len);
					}
					else
					{
						byte[] bufE = m_version.getBytes();
						len = mConnection.controlTransfer(0x40, 52, 0, 3, bufE, bufE.length, 0);
						if (0 > len)
						{
							ret = false;
							MCSLogger.log(TAG, "Error transfering version " + len);
						}
						else
						{
							byte[] bufF = m_uri.getBytes();
							len = mConnection.controlTransfer(0x40, 52, 0, 4, bufF, bufF.length, 0);
							if (0 > len)
							{
								ret = false;
								MCSLogger.log(TAG, "Error transfering uri " + len);
							}
							else
							{
								byte[] bufG = m_serialNumber.getBytes();
								len = mConnection.controlTransfer(0x40, 52, 0, 5, bufG, bufG.length, 0);
								if (0 > len)
								{
									ret = false;
									MCSLogger.log(TAG, "Error transfering serialNumber " + len);
								}
							}
						}
					}
				}
			}
			
			if (ret == true)
			{
				MCSLogger.log(TAG, "Accessory Identification sent " + protocol);
				
				// AOA START (code 53) is sent only after all six strings succeeded. The device is
				// then expected to drop off the bus and come back in accessory mode.
				len = mConnection.controlTransfer(0x40, 53, 0, 0, null, 0, 0);
				if (0 > len) 
				{
					ret = false;
					MCSLogger.log(TAG, "Error ending transfer control " + len);
				}
			}
		}

		return ret;
	}
	
	/** Register receiver used to handle permission request results
	 * @param context
	 */
	public void RegisterUsbReceiver(Context context)
	{
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// From API 33 an export flag is passed. Not-exported still receives the PendingIntent
		// broadcast, since it is sent with this app's identity.
		if (Build.VERSION.SDK_INT >= 33)
		{
			context.registerReceiver(m_usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			context.registerReceiver(m_usbReceiver, filter);
		}
	}

	/** Register notification callback 
	 * @param listener
	 */
	public void RegisterUsbUpdateListener(IUsbAccessoryNotification listener)
	{
		m_usbUpdateListener = listener;
	}
	
	/** Unregister the permission request result receiver
	 * @param context
	 */
	public void UnregisterUsbReceiver(Context context)
	{
		// Android throws if the receiver was not registered, so calls must pair with
		// RegisterUsbReceiver.
		context.unregisterReceiver(m_usbReceiver);
	}
	
	/** Unregister notification callback
	 * @param listener
	 */
	public void UnregisterUsbUpdateListener(IUsbAccessoryNotification listener)
	{
		// Only the current listener is cleared, so a late unregister cannot drop a newer
		// registration.
		if (m_usbUpdateListener == listener)
		{
			m_usbUpdateListener = null;
		}
	}
	
	/** Configure the given device to support AOA. 
	 * @param address
	 * @return
	 */
	public boolean configureUsbDevice(UsbAddress address)
	{
		// get the USB device associated with the address
    	UsbManager usbManager = address.getManager();
    	UsbDevice device = address.getDevice();
    	
    	// Matched by UsbDevice equality, so a failed device is skipped until it is detached or a
    	// new scan starts.
    	if (m_failedDevices.contains(device))
		{
			MCSLogger.log(TAG, "ignoring previously failed device");	   
		}
		else
		{
			// get access to the device
			UsbInterface interface0 = device.getInterface(0);
			UsbDeviceConnection connection = usbManager.openDevice(device);
			if (null != connection)
			{
				// claim the interface
				boolean b = connection.claimInterface(interface0, true);
				MCSLogger.log(TAG, "claim interface " + (b == true? "successful" : "unsuccessful"));
				if (b)
				{
					// do the AOA handshake
					if (setupAOAConnection(connection)) 
					{
						MCSLogger.log(TAG, "AOASetup success");
						// After START the device re-enumerates, so this connection is closed and
						// the caller must look the device up again.
						connection.releaseInterface(interface0);
						connection.close();
						return true;
					}
					else
					{
						connection.releaseInterface(interface0);
						MCSLogger.log(TAG, "AOASetup failure");
						// Only a failed handshake is remembered. A failed open or claim is retried
						// on the next call. The scan thread forgets the device once it is
						// detached.
						m_failedDevices.add(device);
					}
				}
				connection.close();
			}
			else
			{
				MCSLogger.log(TAG, "open failed");
			}
		}
		return false;
	}
	
	/** Get the list of currently listed USB devices 
	 * @return
	 */
	public List<UsbAddress> getUSBDevices()
	{
		// first get the list of devices
		ArrayList<UsbAddress> usbList = new ArrayList<UsbAddress>();
		// Reads the manager directly. The result ignores scan state and the ignored and failed
		// lists.
		final HashMap<String, UsbDevice> devices = m_usbManager.getDeviceList();
		for (String devName : devices.keySet())
		{
			UsbDevice device = devices.get(devName);
			UsbAddress address = new UsbAddress(m_usbManager, devName, device);
			usbList.add(address);
		}
		return usbList;
	}

    /**
     * @returns true if the corresponding device is already waiting for the user to accept or deny the app
     * permission
     */
    public synchronized boolean isPermissionRequested(UsbAddress address)
    {
        // The receiver removes the pending entry by device name, so the entry only clears if
        // address.toString() yields that same name.
        return m_pendingIntents.containsKey(address.toString());
    }

    /**
     * @returns true if the corresponding device was rejected by the
     * user, false otherwise
     */
    public synchronized boolean isRejected(UsbAddress address)
    {
        return m_ignoredDevices.contains(address.getDevice());
    }

	/** Request permission to access the given device
	 * @param context
	 * @param address
	 */
	public void requestPermission(Context context, UsbAddress address)
	{
		synchronized (this)
		{
			// only make the request if we are not already waiting for one and not already having permission
			String devName = address.toString();
			// Skips the request while one is already pending or once permission is held, so the
			// user is not prompted twice for the same device.
			if ((!m_pendingIntents.containsKey(devName)) && (!address.getManager().hasPermission(address.getDevice())))
			{
				Intent intent = new Intent(ACTION_USB_PERMISSION);
				intent.setPackage(context.getPackageName());
				// Request code 0 with FLAG_UPDATE_CURRENT makes every request share one
				// PendingIntent, updated in place. The explicit package keeps the broadcast inside
				// this app.
				// Mutable so the system can add the device and result extras.
				int flags = PendingIntent.FLAG_UPDATE_CURRENT;
				if (Build.VERSION.SDK_INT >= 31)
				{
					flags |= PendingIntent.FLAG_MUTABLE;
				}
				PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
				m_usbManager.requestPermission(address.getDevice(), permissionIntent);
				m_pendingIntents.put(devName, permissionIntent);
			}
		}
	}


	/** Start the server device scanning thread
	 * @return true if the thread was started, false otherwise
	 */
	public boolean startServerScan()
	{
		boolean start = true;
		// if we have scanned before
		if (null != m_scanThread) 
		{
			// if the thread is running do nothing
			if (m_scanThread.isAlive()) 
			{
				MCSLogger.log(TAG, "startServerScan: thread already running, taking no action.");
				start = false;
			}
		}
		
		if (start)
		{
			// A finished Thread cannot be restarted, so a fresh one is created whenever the old
			// one is absent or dead.
			m_scanThread = new ScanThread();
			m_scanThread.start();
		}
		return start;
	}

	/** Stop the server device scanning thread
	 */
	public void stopServerScan()
	{
		if (null != m_scanThread)
		{
			// Returns without waiting; the thread exits at its next loop check or sleep.
			m_scanThread.interrupt();
			m_scanThread = null;
		} 
		else
		{
			MCSLogger.log(TAG, "stopServerScan: thread already stopped, taking no action.");
		}
	}

	/** Receiver for the permission request results
	 */
	private USBReceiver m_usbReceiver = null;
	
	/** Called when the user confirms or denies access to a USB device 
	 */
	private final class USBReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			MCSLogger.log(TAG, "Received permission result!");
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action))
			{
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (null == device)
				{
					MCSLogger.log(TAG, "permission result without device, ignoring");
					return;
				}

				synchronized (UsbAccessoryManager.this)
				{
					String devName = String.valueOf(device.getDeviceName());
					// Any result, granted or denied, moves the device from pending to attached.
					m_attachedDevices.put(devName, device);
					// remove the device from the pending intent map
					m_pendingIntents.remove(devName);
				}

				if (ACTION_USB_PERMISSION.equals(action))
				{
					boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
					MCSLogger.log(TAG, "permission action for dev=" + device + " received " + permission);
					 
					// if the user rejected the application permission,
					// add it to the ignored list
					if (!permission)
					{
						synchronized (UsbAccessoryManager.this)
						{
							// Denied devices stay ignored until detached or until a new scan
							// starts.
							m_ignoredDevices.add(device);
						}
					}

					// update the list with the target connections
					if (null != m_usbUpdateListener)
					    m_usbUpdateListener.onUsbAccessoryUpdate();
				}
			}
		}
	}
}
