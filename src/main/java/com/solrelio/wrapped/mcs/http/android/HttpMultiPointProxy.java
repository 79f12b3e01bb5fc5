package com.solrelio.wrapped.mcs.http.android;

import android.util.SparseArray;

import com.solrelio.wrapped.mcs.common.IMCSConnectionAddress;
import com.solrelio.wrapped.mcs.common.IMCSMultiPointLayer;
import com.solrelio.wrapped.mcs.common.IResolveAddress;
import com.solrelio.wrapped.mcs.common.IResolveAddressCompletedNotification;
import com.solrelio.wrapped.mcs.common.MCSException;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.sockettransport.SocketChannelTransportLayer;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpMultiPointProxy implements IResolveAddressCompletedNotification
{
	private static final String	TAG	= "HttpMultiPointProxy";

	private int port = 6666;
	
	//this contains the IResolveAddressCompletedNotification, that needs to be notified when address resolve is completed.
	private SparseArray pendingNotifications = new SparseArray();
	
	//connections currently open.
	private List<ProxyConnection> connections = new ArrayList<ProxyConnection>();
	
	//address resolver.
	private IResolveAddress resolver;

	//default multi-point to connect the output sockets to.
	private IMCSMultiPointLayer multiPointLayer;
	
	//addresses resolved already.
	private Map<String, IMCSConnectionAddress> addressCache = new HashMap<String, IMCSConnectionAddress>();
	
	@Override
	public void onAddressResolved(int requestId, String strAddress, IMCSConnectionAddress address)
	{
		if (address != null)
		{
			//put in cache, so will not look up next time.
			synchronized (this)
			{
				addressCache.put(strAddress, address);
			}
		}
		
		IResolveAddressCompletedNotification notification;
		//get the callback interested in this address resolution.
		synchronized (this)
		{
			notification = (IResolveAddressCompletedNotification)pendingNotifications.get(requestId);
			pendingNotifications.remove(requestId);			
		}

		if (notification != null)
		{
			//let it know, that the resolve finished
			notification.onAddressResolved(requestId, strAddress, address);
		}
	}

	public void cancelRequest(int requestId)
	{
		synchronized (this)
		{
			//remove the callback from the list of pending requests
			pendingNotifications.remove(requestId);			
		}
		
	}

	protected void removeConnection(ProxyConnection connection) 
	{
		connections.remove(connection);
	}
	
	protected void onConnectionEstablished2(SocketChannel clientSocket)
	{
		try {
	        clientSocket.configureBlocking(false);
			//create transport layer.
			SocketChannelTransportLayer transportLayer = new SocketChannelTransportLayer(clientSocket);
			
			//create the proxy connection.
			ProxyConnection pconn = new ProxyConnection(transportLayer, multiPointLayer, this);
			connections.add(pconn);
		} catch (MCSException e) {
			MCSLogger.logError(TAG, "onConnectionEstablished() ex=", e);
			try { clientSocket.close(); } catch (IOException ce) { }
		} catch (IOException e) {
			MCSLogger.logError(TAG, "onConnectionEstablished() ex=", e);
			try { clientSocket.close(); } catch (IOException ce) { }
		}
	}

	private class AcceptThread extends Thread
	{
		private ServerSocketChannel serverSocket;
		private int port;
		HttpMultiPointProxy proxy;
		
		@Override
		public void interrupt() {
			if (serverSocket != null)
			{
				try {
					serverSocket.close();
				} catch (IOException e) {
				}
			}
			super.interrupt();
		}

		@Override
		public void run()
		{
			ServerSocketChannel tmp = null;
			MCSLogger.logInfo(TAG, "HttpProxyAcceptThread Started listening on port " + port);
			tmp = serverSocket;
			if (tmp != null) {
				try {
					while (!isInterrupted()) 
					{
						//wait for client connection.
						SocketChannel clientSocket = tmp.accept();

						//create connection 
						proxy.onConnectionEstablished2(clientSocket);
					}
				} 
				catch (IOException e) 
				{
					MCSLogger.logError(TAG, " HttpProxyAcceptThread: error!", e);
				}
				finally
				{
					if (tmp != null) {
						try
						{
							tmp.close();
						}
						catch (IOException e)
						{
						}
					}
				}
				MCSLogger.logInfo(TAG, "HttpProxyAcceptThread: END");
			}
			else
			{
				MCSLogger.logInfo(TAG, "HttpProxyAcceptThread: No server socket!");
			}
		}
	}
	
	public int requestAddressLookUp2(String strAddress, IResolveAddressCompletedNotification notification)
	{
		IMCSConnectionAddress address;
		//check cache for already resolved address.
		synchronized (this)
		{
			address = addressCache.get(strAddress);
		}
		
		if (address != null)
		{
			//address already resolved
			notification.onAddressResolved(0, strAddress, address);
			return 0;
		}
		else if (resolver != null)
		{
			//request address resolution
			int requestId = resolver.resolveAddress(strAddress);
			synchronized (this)
			{
				//register the notification. if receieved notification with this requestId, this notification will be called
				pendingNotifications.put(requestId, notification);
			}
			return requestId;
		}
		else
		{
			MCSLogger.logInfo(TAG, "requestAddressLookUp() -> no resolver!");			
		}
		return -1;
	}
}
