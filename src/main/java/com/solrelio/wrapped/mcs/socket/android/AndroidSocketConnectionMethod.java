package com.solrelio.wrapped.mcs.socket.android;

import com.solrelio.wrapped.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.wrapped.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.wrapped.mcs.connectionmanager.PeerDevice;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.sockettransport.SocketLayer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A {@link ConnectionMethod} implementation for Socket connections
 */
public class AndroidSocketConnectionMethod extends ConnectionMethod {
    // Constants that indicate the current connection state
    /** Base SocketConnectionMethod state */
    public static final int STATE_BASE = 0;
    /** we're listening to incoming connections */
	public static final int STATE_LISTEN = 1;
	
    /** we're attempting to connect to a socket */
	public static final int STATE_CONNECTING = 2;
	
    /** we have a connection  */
	public static final int STATE_CONNECTED = 3;

	/**
	 * Socket transport layer
	 */
	SocketLayer socketLayer;
	
	/**
	 * local address 
	 */
	private String localAddress;
	
	/**
	 * Used both as the listening port and in the listen address string.
	 */
	protected int port;
	
	private int connectionState;
	private boolean serverMode;
	
	private String listenAddress;
	
	/** 
	 * A thread used for connecting
	 */
	private class ConnectThread extends Thread {
		/**
		 * Constructs a ConnectThread
		 */
	    public ConnectThread(String host, int port, PeerDevice device) {
	    	m_host = host;
	        m_port = port;
	        m_device = device;
	        this.setName("ConnectThread");
	    }

	    public boolean isConnected() {
	    	return m_connected;
	    }

	    private boolean m_connected;
	    private Socket m_socket;
	    private final int m_port;
	    private final String m_host;
	    private PeerDevice m_device;

	    /**
	     * The main connect thread procedure
	     */
	    public void run() {
	    	MCSLogger.logMessage(MCSLogger.debugLevel, "SocketConnectionMethod", "ConnectThread: BEGIN");
	        setConnectionState(STATE_CONNECTING);

	        try {
	            // Connect to the remote device through the socket. This call blocks
	            // until it succeeds or throws an exception.
	        	m_socket = new Socket(m_host, m_port);

	            // Do work to manage the connection
	        	AndroidSocketConnectionMethod.this.onSocketConnected(m_socket);
	        	// Set only after onSocketConnected returns, so connect() reports true only once
	        	// the layer is registered.
	        	m_connected = true;
	        } catch (IOException connectException) {
	        	MCSLogger.logError("SocketConnectionMethod", "ConnectThread: Failed to connect!", connectException);
	        	m_connected = false;

	            // Unable to connect
	        	AndroidSocketConnectionMethod.this.onConnectFailed(m_device);
	        }
	        MCSLogger.logMessage(MCSLogger.debugLevel, "SocketConnectionMethod", "ConnectThread: END");
	    }
	}
	
	/**
	 * Thread used for waiting for incoming connections
	 */
	private class AcceptThread extends Thread {
	    private ServerSocket serverSocket;
	    private boolean stopped;
	    AndroidSocketConnectionMethod owner;
	 
	    private void acceptConnection() {
	    	MCSLogger.logMessage(MCSLogger.debugLevel, "SocketConnectionMethod", "AcceptThread BEGIN");
	    	// Listen to the server socket if we're not connected
	    	try {
	    		// This is a blocking call and will only return on a
	    		// successful connection or an exception
	    		Socket socket = serverSocket.accept();
	    		owner.onSocketConnected(socket);
	    	} catch (IOException e) {
	    		MCSLogger.logError("SocketConnectionMethod", "AcceptThread: accept() failed", e);
	    	}
	    	MCSLogger.logMessage(MCSLogger.debugLevel, "SocketConnectionMethod", "AcceptThread END");
	    }
	    
	    private boolean listen() {
	        // Create a new listening server socket
	        try {
	            serverSocket = new ServerSocket(owner.port);
        		// Records the bound address and port for the log message.
        		owner.listenAddress = serverSocket.getInetAddress().getHostAddress() + ":" + Integer.toString(owner.port);
	            MCSLogger.logMessage(MCSLogger.debugLevel, "SocketConnectionMethod", "Listening as " + owner.listenAddress);
	        } catch (IOException e) {
	        	MCSLogger.logWithThrowable(MCSLogger.errorLevel, "SocketConnectionMethod", "listen() failed", e);
	        	// Null marks a failed listen; run() then skips accepting.
	        	serverSocket = null;
	        	return false;
	        }
	        return true;
	    }
	    
	    /**
	     * Accepts clients one after another; each new socket replaces the previous layer through
	     * onSocketConnected.
	     */
	    public void run() {
	    	if (listen()) {
	    		while (!stopped) {
			    	if (!serverSocket.isClosed()) {
			    		acceptConnection();
			    	}
	    		}
	    	}
	    }
	}
		
	/**
	 * The id is the type name, which connect() checks before accepting a device.
	 */
	private PeerDevice createPeerDevice(String label) {
		PeerDevice peer = new PeerDevice();
		peer.setAddress(getLocalAddress());
		peer.setLabel(label);
		peer.setReady(false);
		peer.setPersistent(true);
		peer.setInfo("");
		peer.setId(getTypeName());
		return peer;		
	}

	/**
	 * Wraps each new socket in a SocketLayer; a newer connection closes and replaces the previous
	 * layer, so only one is kept.
	 */
	private synchronized void onSocketConnected(Socket socket) {
		String remoteAddress = socket.getRemoteSocketAddress().toString();
		
		MCSLogger.logMessage(MCSLogger.debugLevel, "SocketConnectionMethod", "Established connection with " + remoteAddress);
		// set the connection state
		setConnectionState(STATE_CONNECTED);
		
		SocketLayer socketLayer = new SocketLayer();
		socketLayer.setSocket(socket);
		socketLayer.registerNotification(this);
		if (this.socketLayer != null)
		{
			// if we were already using a socket layer, close it
			this.socketLayer.closeConnection();
		}
			
		this.socketLayer = socketLayer;
		
		String label = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
		PeerDevice peer = createPeerDevice(label);
		addConnection(peer, socketLayer);
	}
	
    private void onConnectFailed(PeerDevice device) {
        // Go back to the listening state in server mode, else to the base state
    	if (serverMode) {
    		setConnectionState(STATE_LISTEN);
    	} else {
        	setConnectionState(STATE_BASE);
    	}
    	super.notifyConnectFailed(device);
    }	
    
	/**
	 * Set the connection state
	 * @param state
	 */
	private void setConnectionState(int state) {
		connectionState = state;
	}

	public String getLocalAddress() {
    	return localAddress;
    }

	@Override
	public boolean connect(PeerDevice peerDevice) {
		// Devices from other connection methods are refused by comparing their id with this type
		// name.
		if (peerDevice.getId().compareTo(getTypeName())	!= 0) {
			return false;
		}
		
		String target = peerDevice.getLabel();
		if (target != null && !target.isEmpty()) {
			String hostname = target;
			// Without a colon in the label, the port comes from the device info.
			String portstr = peerDevice.getInfo();							
			
			if (hostname.contains(":")) {
				hostname = hostname.substring(0, hostname.indexOf(":"));
				portstr = target.substring(target.indexOf(":")+1);
			}

			try {
				String[] ipFields = hostname.split("\\.");
				// Check for the 4 octets:
				if (ipFields.length != 4)
					return false; // not an IP address
				
				// A non-numeric octet throws NumberFormatException
				for (String s : ipFields) { 
					// Each octet must be 0 <= octet <= 255
					int octet = Integer.parseInt(s);
					if (octet < 0 || octet > 255)
						return false; // not an IP address
				}
				
				// an IP address cannot end with a '.'
				if (hostname.endsWith("."))
					return false; // not an IP address

				// A null port string becomes 0; a non-numeric one lands in the catch below.
				int port = Integer.valueOf(portstr != null ? portstr : "0");

				// The connect runs on its own thread, but this method waits for that thread to
				// finish and returns its result.
				ConnectThread connThread = new ConnectThread(hostname, port, peerDevice);
				connThread.start();
				
				while (connThread.isAlive()) {
					// wait for the thread to finish
				}
				return connThread.isConnected();
			} catch (NumberFormatException e) {
				// A non-numeric octet or port ends up here
				return false;
			}
		}
		return false;
	}
	
	@Override
	protected boolean connectInternal(PeerDevice peerDevice) {
		return removeConnectionByDevice(peerDevice);
	}

	@Override
	public String getTypeName() {
		return "Socket";
	}

	@Override
	public boolean scan(IDeviceScanningNotification notification, boolean bWait) {
		if (notification != null) {
			notification.onScanStarted(getTypeName());
			ArrayList<PeerDevice> devices = (ArrayList<PeerDevice>) getDevices();
			PeerDevice it;
			// Every known device is marked ready before it is reported to the notification.
			for (Iterator<PeerDevice> iterator = devices.iterator(); iterator.hasNext(); notification.onDeviceFound(it)) {
				it = iterator.next();
				it.setReady(true);
			}
			notification.onScanFailed(getTypeName());
		}
		return true;
	}
}
