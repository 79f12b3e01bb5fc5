/*
 * Connects devices over Bluetooth RFCOMM in both directions. An accept thread listens on a server
 * socket and reopens it each time the adapter turns back on. Connect threads open outgoing sockets
 * to a peer. Both paths pass the connected socket to onSocketConnected, which wraps it in a
 * BluetoothLayer and registers it through addConnection2. A plain int state, changed through
 * setState2 and guarded by the instance lock, records progress: start2 sets 1, connecting sets 2,
 * and failures set 1 or 0 depending on whether start2 has run.
 */
package com.solrelio.wrapped.mcs.bluetooth.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.solrelio.wrapped.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.wrapped.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.wrapped.mcs.connectionmanager.PeerDevice;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 *  Bluetooth connection method.
 */

public class BluetoothConnectionMethod extends ConnectionMethod 
{

	///////////////////////////////////////////////////////////////////////////////////////////
	//!Defining service and protocol UUID

	public UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Both UUIDs hold the same value, so incoming and outgoing connections use the same service
	 * record unless a peer's info names another UUID.
	 */
	public UUID serviceUuid  = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	////////////////////////////////////////////////////////////////////////////////////////////
	//Bluetooth Connection members

	private BluetoothAdapter adapter;
	private BluetoothLayer connectionLayer;

	/**
	 * Values used here are 0, 1, 2 and 3. 1 is also restored after each accepted connection or
	 * failed connect while running.
	 */
	private int state;

	/**
	 * Set only by start2. onConnectFailed reads it to choose between state 1 and 0.
	 */
	private boolean running;
	private UUID acceptUuid;
	private UUID connectUuid;

	private AcceptThread acceptThread;

	//////////////////////////////////////////////////////////////////////////////////////////////
	//Constructor

	public BluetoothConnectionMethod(Context context)
	{
		// getDefaultAdapter can return null on a device without Bluetooth. AcceptThread then exits
		// at once, and scan tries to obtain the adapter again.
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.state = 0;
		this.acceptUuid = sppUuid;
		this.connectUuid = serviceUuid;
	}

	/**
	 * Info carries the connect UUID as text, which ConnectThread parses back. Persistent is true
	 * only for bonded devices, and ready always starts false.
	 */
	private PeerDevice createPeerDevice(BluetoothDevice device)
	{
		PeerDevice peerDevice = new PeerDevice();
		peerDevice.setName(device.getName());
		peerDevice.setAddress(device.getAddress());
		peerDevice.setId(getTypeName());
		peerDevice.setInfo(connectUuid.toString());
		peerDevice.setReady(false);
		peerDevice.setPersistent(device.getBondState() == BluetoothDevice.BOND_BONDED);
		return peerDevice;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//Connect to the given device on a separate thread

	public void connectDevice(BluetoothDevice device) 
	{
		// Returns without waiting; the result reaches callers only through onSocketConnected or
		// onConnectFailed.
		ConnectThread thread = new ConnectThread(createPeerDevice(device));
		thread.start();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//Return the current connection state

	public synchronized int getState()
	{
		return state;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//Start the Accept Thread

	public synchronized boolean start2()
	{
		MCSLogger.logFormatted(MCSLogger.debugLevel, "BTConnectionMethod", "START");
		running = true;

		// Repeated calls reuse the existing thread, so at most one accept loop runs.
		if (acceptThread == null) 
		{
			acceptThread = new AcceptThread();
			acceptThread.start();
		}
		
		// Move to listen state
		setState2(1);

		return true;
	}

	private class AcceptThread extends Thread
	{
		private BluetoothServerSocket serverSocket;
		private boolean stopped;

		public AcceptThread() 
		{
			setName("BluetoothAcceptThread");
		}
		private void acceptConnection() 
		{
			// serverSocket is null when listen2 failed; the call then returns at once, and the run
			// loop tries accept again on its next pass.
			if(serverSocket != null)
			{
				BluetoothSocket socket = null;
				try 
				{
					// This is a blocking call and will only return on a successful connection or an exception
					socket = serverSocket.accept();
				} 
				catch (IOException e) 
				{
					MCSLogger.logError("BTConnectionMethod", "AcceptThread: accept() failed", e);
					try 
					{
						// Waiting one second after a failed accept keeps the run loop from
						// spinning while the socket keeps failing.
						sleep(1000);
					} 
					catch (InterruptedException e1) 
					{
						// An interrupt ends only this attempt. The run loop keeps going while
						// stopped is false.
						return;
					}
				}

				if (socket != null) 
				{
					// Taking the outer lock keeps accepted sockets from being handled at the same
					// time as ConnectThread results or state changes.
					synchronized (BluetoothConnectionMethod.this) 
					{
						onSocketConnected(socket);
					} 
				}
			}
		}

		private void listen2() 
		{
			try 
			{
				// The previous socket is closed first, so on failure serverSocket stays null.
				// acceptConnection skips a null socket.
				if (serverSocket != null)
				{
					try
					{
						serverSocket.close();
					}
					catch (IOException e2)
					{
						MCSLogger.logError("BTConnectionMethod", "AcceptThread: close() of listen socket failed", e2);
					}
					serverSocket = null;
				}
				// Registers a service record under a fixed name and acceptUuid. On IOException the
				// field stays null.
				serverSocket = adapter.listenUsingRfcommWithServiceRecord("MCS Gateway", acceptUuid);
				MCSLogger.logFormatted(MCSLogger.debugLevel, "BTConnectionMethod", "Listening as MCS Gateway for " + acceptUuid.toString());
			} 
			catch (IOException e) 
			{
				MCSLogger.logError("BTConnectionMethod", "AcceptThread: listen() failed!", e);
			}
		}

		@Override
		public void run()
		{
			MCSLogger.logFormatted(MCSLogger.debugLevel, "BTConnectionMethod", "AcceptThread BEGIN");
			boolean lastState;

			if (adapter != null)
			{

				listen2();

				lastState = adapter.isEnabled();

				while(!stopped)
				{
					boolean currentState = adapter.isEnabled();
					// The socket is reopened only when the adapter goes from off to on. For
					// example, lastState false and currentState true calls listen2, while true
					// followed by true does not.
					if (currentState && (currentState != lastState)) 
					{
						listen2();
					}

					lastState = currentState;

					// While the adapter is off, accept is skipped and the loop only polls
					// isEnabled.
					if(currentState)
					{
						acceptConnection();
					}

				}

				// Runs once the loop ends, releasing the listening socket.
				try 
				{
					if (serverSocket != null) 
					{
						serverSocket.close();
						serverSocket = null;
					}
				} 
				catch (IOException e) 
				{
					MCSLogger.logError("BTConnectionMethod", "AcceptThread: close() of listen socket failed", e);
				}

				MCSLogger.logFormatted(MCSLogger.infoLevel,"BTConnectionMethod", "AcceptThread END");
			}

		}
	}

	public synchronized void onSocketConnected(BluetoothSocket socket)
	{
		BluetoothDevice remoteDevice = socket.getRemoteDevice();

		PeerDevice peerInfo = createPeerDevice(remoteDevice);

		MCSLogger.logFormatted(MCSLogger.debugLevel, "BTConnectionMethod", "Established connection with " + peerInfo.getAddress());

		// The new layer gets this method as its owner, so events on the link can reach back to it.
		BluetoothLayer layer = new BluetoothLayer();
		layer.setConnectionMethod(this);
		layer.setSocket(socket);

		if (connectionLayer != null) 
		{
			connectionLayer.closeConnection();
			connectionLayer = layer;
			setState2(3);

		}

		// Registration happens whether or not an earlier layer existed, and the state ends at 1
		// either way.
		addConnection2(peerInfo, layer);
		setState2(1);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//Method that is executed when the connection fails

	public void onConnectFailed(PeerDevice peer) 
	{
		// Listeners are told first; after that the state drops to 0 if start2 has never run.
		super.notifyConnectFailed(peer);

		if(running)
		{
			setState2(1);
		}
		else
		{
			setState2(0);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//Set the current state of the connection

	public synchronized void setState2(int state) 
	{
		// The old and new values are logged before the field changes, so the log shows each
		// transition.
		MCSLogger.logFormatted(MCSLogger.debugLevel, "BTConnectionMethod", "setState() " + this.state + " -> " + state);
		this.state = state;
	}


	///////////////////////////////////////////////////////////////////////////////////////////////

	//Start the ConnectThread to initiate a connection to a remote device.

	@Override
	public boolean connect2(PeerDevice peer) 
	{		
		// Unlike connectDevice, this call blocks on join until the connect thread ends.
		ConnectThread thread = new ConnectThread(peer);
		thread.start();

		try 
		{
			thread.join();
		} 
		catch (InterruptedException e) 
		{
			;
		}

		// Read after join, so the thread's result is visible. If the join is interrupted, this may
		// still be false.
		return thread.isSucceeded();
	}

	@Override
	protected boolean connectInternal(PeerDevice device) 
	{
		// The result is whatever removeConnectionByDevice reports for this device.
		boolean result = removeConnectionByDevice(device);
		return (result);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//This thread runs during an outgoing connection with a remote device.
	// It runs straight through; the connection either succeeds or fails.

	private class ConnectThread extends Thread 
	{
		private BluetoothSocket socket;
		private BluetoothDevice remoteDevice;
		private PeerDevice peer;
		private boolean succeeded;

		public ConnectThread(PeerDevice device) 
		{
			setName("BluetoothConnectThread");
			peer = device;
			// The remote device is looked up from the stored address only, not from a cached
			// BluetoothDevice.
			remoteDevice = adapter.getRemoteDevice(peer.getAddress());

			// Get a BluetoothSocket for a connection with the given BluetoothDevice
			UUID uuid = null;
			String info = peer.getInfo();
			try 
			{
				// A null or empty info uses connectUuid. Text that UUID.fromString rejects also
				// falls back, through the catch below.
				uuid = (info != null && !info.isEmpty()) ? UUID.fromString(info) : connectUuid;
			}
			catch(IllegalArgumentException e)
			{
				uuid = connectUuid;
			}

			try 
			{
				// Socket creation happens in the constructor, so a failure leaves socket null and
				// run reports it as a failed connect.
				socket = remoteDevice.createRfcommSocketToServiceRecord(uuid);
			} 
			catch (IOException e) 
			{
				MCSLogger.logError("BTConnectionMethod", "ConnectThread: createRfcommSocketToServiceRecord() failed!", e);
				socket = null;
			}
		}

		public boolean isSucceeded()
		{
			return succeeded;
		}

		@Override
		public void run() 
		{
			// Set at the start of run, before the socket is checked, so even an immediate failure
			// passes through state 2.
			setState2(2);

			MCSLogger.logInfo("BTConnectionMethod", "ConnectThread BEGIN");

			// Cancel discovery before connecting
			if (adapter.isDiscovering()) 
			{
				// Outgoing connects are done with discovery stopped.
				adapter.cancelDiscovery();
			}

			if(socket == null)
			{
				// invalid socket
				onConnectFailed(peer);
				succeeded = false;
				return;
			}
			// Make a connection to the BluetoothSocket
			try 
			{
				// This is a blocking call and will only return on a
				// successful connection or an exception
				socket.connect();
			} 
			catch (IOException e) 
			{
				MCSLogger.logInfo("BTConnectionMethod", "connect() " + e.toString());
				onConnectFailed(peer);
				succeeded = false;

				try 
				{
					// The failed socket is closed so it is not left open. Close errors are ignored
					// because the failure has already been reported.
					socket.close();
					socket = null;
				} 
				catch (IOException e2) 
				{ 

				}

				return;
			}

			// Called before succeeded is set, so connect2 sees true only after the connection has
			// been registered.
			onSocketConnected(socket);
			succeeded = true;
		}
	}

	@Override
	public String getTypeName() 
	{
		return "Bluetooth";
	}


	@Override
	public boolean scan(IDeviceScanningNotification notification,
			boolean fullScan) 
	{
		if(notification == null)
		{
			// Without a listener there is nothing to report, and true is returned.
			return true;
		}

		notification.onScanStarted(getTypeName());

		boolean success = true;

		// fill in the list with devices that are currently known
		for(PeerDevice device : getDevices()) 
		{
			// A false return from the listener stops the scan, and bonded devices are then skipped
			// as well.
			if(!notification.onDeviceFound(device))
			{
				success = false;
				break;
			}
		}

		if(adapter == null)
		{
			adapter = BluetoothAdapter.getDefaultAdapter();
		}

		// Get a set of currently paired devices
		if(adapter != null && success)
		{
			// Bonded devices are read from the adapter each time and wrapped fresh, so they may
			// also appear among the known devices already reported.
			Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
			// If there are paired devices, report each one
			if (bondedDevices.size() > 0) 
			{
				for (BluetoothDevice device : bondedDevices) 
				{
					// A false return stops reporting the remaining bonded devices.
					if(!notification.onDeviceFound(createPeerDevice(device)))
					{
						break;
					}
				}
			}
		}
		// Reached on every path after the notification check, so onScanFailed is sent and true is
		// returned whatever the listener returned.
		notification.onScanFailed(getTypeName());
		return true;
	}
}
