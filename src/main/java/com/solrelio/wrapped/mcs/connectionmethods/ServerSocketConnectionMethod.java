/*
 * Accepts incoming TCP clients on listenPort in a background thread and, when enabled, broadcasts
 * a UDP datagram carrying the service name and port. Each accepted socket is stored in clients
 * under a PeerDevice and reported to the scan listener. connect2 later wraps the stored socket for
 * a peer in a SocketLayer, closes the previous layer and registers the connection. scan must run
 * first, since it starts the accept thread. Every PeerDevice built here shares the same id and
 * address, so devices differ only by their "ip:port" label.
 */
package com.solrelio.wrapped.mcs.connectionmethods;

import com.solrelio.wrapped.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.wrapped.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.wrapped.mcs.connectionmanager.PeerDevice;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.sockettransport.SocketLayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connection method, which uses the accept() mechanism to wait for incoming connections
 * from client devices.
 */
public class ServerSocketConnectionMethod extends ConnectionMethod {

	/** String type name used to identify this connection method */
	@Override
	public String getTypeName() { return "ServerSocket"; }
	
	/**
	 * Used as the address of every PeerDevice this class creates.
	 */
	public String getLocalName() {
		return localName;
	}
	
	/**
	 * Connects the device, then drops every pending accepted client from the map. Sockets other
	 * than the one for the given device are closed here.
	 */
	@Override
	protected boolean connectInternal(PeerDevice device) 
	{
		// clear connected client
		boolean res = connect(device);
		// The given device's own socket is left open, while every other stored socket is closed,
		// and afterwards the map is emptied. Iterating a ConcurrentHashMap while the accept thread
		// adds entries does not throw.
		for (Map.Entry<PeerDevice, Socket> entry : ((Map<PeerDevice, Socket>) clients).entrySet()) {
			if (!entry.getKey().equals(device)) {
				try {
					entry.getValue().close();
				} catch (IOException e) {
					MCSLogger.logError("ServerSocketConnectionMethod", "close() failed", e);
				}
			}
		}
		clients.clear();

    	return res;
	}

	/**
	 * Looks up the stored socket whose key equals peer, which means the same "ip:port" label. If
	 * one is found, it is wrapped and registered; the method returns false in every case.
	 */
	@Override
	public boolean connect2(PeerDevice peer) {

        Socket socket = null;
        for(Map.Entry<PeerDevice, Socket> entry : ((Map<PeerDevice, Socket>) clients).entrySet()) {
            if(entry.getKey().equals(peer)) {
                socket = entry.getValue();
                break;
            }
        }

		if (socket != null)
		{        
            acceptSocket(socket);
		}            
		
		return false;
	}// connect2

	/**
	 * A null notification returns true without starting anything. The accept thread is created
	 * once and reused, while the listener is replaced on each call. Every call that gets past the
	 * null check starts a broadcast thread when broadcasting is enabled and none is running.
	 */
	@Override
	public boolean scan(IDeviceScanningNotification notification, boolean autoConnect)
	{
		MCSLogger.logInfo("ServerSocketConnectionMethod", "scanDevices(): ");
	    if (notification == null)
	        return true;
	    
	    boolean res = true;
	    
	    // Synchronized so that concurrent scan calls cannot create two accept threads.
	    synchronized(this)
	    {
	        // scan the devices
	        scanListener = notification;
	        
	        // if we are not already listening - start it
	        if (acceptThread == null)
	        {
	            acceptThread = new AcceptThread();
	            acceptThread.start();
	        }
	        scanning = true;
	    }
	    
	    startNetworkBroadcasting2();
	    
	    // The type name serves as the plugin id.
	    notification.onScanStarted(getTypeName());
	        
	    return res;
	}


	// Private
	private class AcceptThread extends Thread {
	    
	    public AcceptThread()
	    {
	        // set Thread name
	        setName("Socket AcceptThread");
	    };
	
	    @Override
	    public void run() {

			MCSLogger.logInfo("ServerSocketConnectionMethod","run(): ");											        
	
            // If the port cannot be bound, the thread ends but acceptThread stays non-null, so
            // later scan calls do not start another one.
            if (!prepareSocket2())
                return;
	        
	        while (!stopped) {
	        	
	        	if (!serverSocket.isClosed())
                    acceptConnection2();
	        }
	    }
	
	    // listen on server socket 
	    private boolean prepareSocket2() {
	    	
	    	MCSLogger.logInfo("ServerSocketConnectionMethod", "prepareSocket(): ");
	        try {
	        	
	            serverSocket = new ServerSocket(listenPort);

	            InetAddress myIP = serverSocket.getInetAddress();
	            
				listenAddress = myIP.getHostAddress()+":"+Integer.toString(listenPort);
				MCSLogger.logFormatted(MCSLogger.debugLevel, "ServerSocketConnectionMethod", "Listening as "+listenAddress);
				
				
	        } catch (IOException e) {
	        	MCSLogger.logWithThrowable(MCSLogger.errorLevel, "ServerSocketConnectionMethod", "listen() failed", e);
	        	serverSocket = null;
	            return false;
	        }
	        return true;
	    }
	    
	    // accept incoming connection and register the client
	    private void acceptConnection2() {
	    	
	    	MCSLogger.logInfo("ServerSocketConnectionMethod", "acceptConnection(): ");
	    	MCSLogger.logFormatted(MCSLogger.debugLevel, "ServerSocketConnectionMethod", "AcceptThread BEGIN");
	        
	    	try{
	            
	        	// accept blocks until a client arrives. An IOException is logged and the loop in
	        	// run calls accept again.
	        	Socket socket = serverSocket.accept();
	        	String ip = socket.getInetAddress().getHostAddress();
	        	int port = socket.getPort();

	        	if(!clients.containsValue(socket)){
	        		// The key is labeled with the client's "ip:port", so a later client with the
	        		// same ip and port gets an equal key.
	        		PeerDevice peer = createPeerDevice(ip + ":" + port);
	        		clients.put(peer, socket);
	        	}
	        	if(scanListener != null){
	        		// The listener receives a separate PeerDevice that equals the key, so passing
	        		// it to connect2 finds the stored socket.
	        		scanListener.onDeviceFound(createPeerDevice(ip + ":" + port));
	        	}
	            
	        } catch (IOException e) {
	        	MCSLogger.logError("ServerSocketConnectionMethod", "AcceptThread: accept() failed", e);
	        } 
	    	MCSLogger.logFormatted(MCSLogger.debugLevel, "ServerSocketConnectionMethod", "AcceptThread END");
	    }
	
	
	    
	    // shutdown this thread
	    private boolean stopped = false;
	    private ServerSocket serverSocket = null;
	}


	private DatagramPacket createBroadcastPacket2() throws UnknownHostException {
		MCSLogger.logInfo("ServerSocketConnectionMethod", "createBroadcastPacket(): ");
	    InetAddress ia = broadcastAddress;
	    String sendStr;
	    
	    if (ia == null) {
	        ia = InetAddress.getByName("255.255.255.255");
	        
	    }
	
	    sendStr = serviceName+","+listenPort;

	    if (sendStr == null)
	        sendStr = "";
	
	    sendStr = sendStr.replace(':', ',');
	
	    byte[] b = sendStr.getBytes();
	    
        return new DatagramPacket(b, b.length, ia, broadcastPort);   
	}
	

	/**
	 * The argument is an "ip:port" string used as the label. The id is the type name and the
	 * address is localName, so two devices from this method are equal exactly when their labels
	 * match.
	 */
	private PeerDevice createPeerDevice(final String ip) {

    	String address = this.getLocalName();
    	String label = ip;
    	String info = "";
    	boolean ready = false;
    	String id = this.getTypeName();
    	
    	PeerDevice peer = new PeerDevice();
    	peer.setAddress(address);
    	peer.setLabel(label);
    	peer.setReady(ready);
    	peer.setPersistent(true);
    	peer.setInfo(info);
    	peer.setId(id);

    	return peer;
	
	}

	/**
	 * Shares the instance monitor with scan. The new layer becomes currentLayer after any previous
	 * one is closed, and it is then registered under a fresh PeerDevice for the socket's remote
	 * "ip:port".
	 */
	private synchronized void acceptSocket(Socket socket)
	{
		MCSLogger.logFormatted(MCSLogger.debugLevel, "ServerSocketConnectionMethod", "Established connection with "+socket.getRemoteSocketAddress().toString());											
	
		// create socket layer to wrap the new socket
    	SocketLayer newLayer = new SocketLayer();
	    newLayer.setSocket(socket);	   

	    // connect data transport layer with the plugin
	    newLayer.registerNotification(ServerSocketConnectionMethod.this);

	    // close the previous layer, if any
	    if(currentLayer != null){
	    	currentLayer.closeConnection();
	    	currentLayer = newLayer;
	    }else{
	    	currentLayer = newLayer;
	    	
	    }
	    
        addConnection2(createPeerDevice(socket.getInetAddress().getHostAddress()+":"+socket.getPort()), newLayer);
	}
	
	/**
	 * Returns if a broadcast thread is alive. A new thread starts only when broadcasting is
	 * enabled, serviceName is non-null and broadcastPort is positive.
	 */
	private void startNetworkBroadcasting2() {
		MCSLogger.logInfo("ServerSocketConnectionMethod", "startNetworkBroadcasting(): ");
	    if (broadcastThread != null && broadcastThread.isAlive())
	        return;
	    if (broadcastEnabled && serviceName != null && broadcastPort > 0) {
	        /* Create Thread to broadcast presence of service */
	        broadcastThread = new Thread() {
	
	            private volatile boolean stopRequested = false;
	
	            @Override
	            public void interrupt() {
	                // The flag keeps the stop request even if the thread's interrupted status is
	                // later cleared.
	                stopRequested = true;
	                super.interrupt();
	            }
	
	            @Override
	            public void run() {
	            	MCSLogger.logInfo("ServerSocketConnectionMethod", "startNetworkBroadcasting run(): ");
	                DatagramSocket socket = null;
	                DatagramPacket packet = null;
	                String curServiceName = null;
	
	                try {
	                    while (!isInterrupted() && !this.stopRequested) {
	                        // After a SocketException the next try comes in 250 ms; after a
	                        // successful send it comes in 1000 ms.
	                        int throttleTime = 250;
	                        try {
	                            // Each round binds a new socket to broadcastPort, the same port it
	                            // sends to, and closes it after sending.
	                            socket = new DatagramSocket(broadcastPort);
	                            socket.setBroadcast(true);
	
	                            /*
	                             * recreate packet in case service name has
	                             * changed since last run
	                             */
	                            if (curServiceName != serviceName) {
	                                curServiceName = serviceName;
	                                packet = ServerSocketConnectionMethod.this.createBroadcastPacket2();
	                            }
	
	                            socket.send(packet);
	                            socket.close();
	                            socket = null;
	
	                            throttleTime = 1000;
	                        } catch (SocketException ex) {
	                            if (socket != null) {
	                                socket.close();
	                                socket = null;
	                            }
	                            MCSLogger.logInfo("ServerBroadcasting",ex.toString());
	                        }
	
	                        // An interrupt during sleep ends the thread without logging. Other
	                        // exceptions are logged and also end it, and finally closes any open
	                        // socket.
	                        Thread.sleep(throttleTime);
	                    }
	                } catch (InterruptedException ex) {
	
	                } catch (Exception ex) {
	                	MCSLogger.logInfo("ServerBroadcasting",ex.toString());
	                } finally {
	                    if (socket != null) {
	                        socket.close();
	                        socket = null;
	                    }
	                }
	
	            }
	        };
	
	        broadcastThread.start();
	    }
	}	

	private AcceptThread acceptThread;
	private Thread broadcastThread;
	/**
	 * Set in scan and read by the accept thread for each accepted client.
	 */
	IDeviceScanningNotification scanListener;
	protected int listenPort;

	private String localName;
	private String serviceName;
    private String listenAddress;
    private boolean broadcastEnabled;

	private boolean scanning;

	private InetAddress broadcastAddress;
	private int broadcastPort;
	/**
	 * A concurrent map, because the accept thread writes it while connect calls read and clear it
	 * from other threads.
	 */
	private Map clients = new ConcurrentHashMap();
	/**
	 * The most recently created layer; acceptSocket closes it when a newer one replaces it.
	 */
	SocketLayer currentLayer;
	
};
