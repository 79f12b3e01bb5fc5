/*
 * Bridges one browser connection to one remote host through a multi-point layer, as an HTTP proxy.
 * Bytes from the client are gathered as text until a full request parses. Its destination is then
 * resolved through the owning proxy, which blocks for up to a minute, and a host layer is opened.
 * A CONNECT request gets a 200 reply so the rest of the stream tunnels, and any other request is
 * re-sent to the host as text. Once the host layer is ready, client bytes pass straight through
 * and host bytes are copied back to the client.
 */
package com.solrelio.wrapped.mcs.http.android;

import android.os.Handler;
import android.os.Looper;

import com.solrelio.wrapped.mcs.common.IMCSConnectionAddress;
import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.common.IMCSDataLayerNotification;
import com.solrelio.wrapped.mcs.common.IMCSMultiPointLayer;
import com.solrelio.wrapped.mcs.common.IResolveAddressCompletedNotification;
import com.solrelio.wrapped.mcs.common.MCSException;
import com.solrelio.wrapped.mcs.http.Request;
import com.solrelio.wrapped.mcs.http.Response;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.tcpip.TCPIPAddress;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.http.HttpException;

public class ProxyConnection implements IMCSDataLayerNotification
{
	/**
	 * While this is false, the byte counters are never updated and no per-write traffic is logged.
	 */
	private final static Boolean	LOG_TRAFFIC		= false;

	//unique ID for each ProxyConnection.
	private final long connectionId;
	
	//Id to be assigned to the next ProxyConnection.
	static private long nextId = 1;
	
	//browser connection
	private IMCSDataLayer clientLayer = null;
	
	//remote host connection
	private IMCSDataLayer hostLayer = null;
	
	//multi-point layer used to connect to remote hosts.
	IMCSMultiPointLayer multiPointLayer = null;
	
	//Http proxy, that owns this connection.
	private HttpMultiPointProxy proxy = null;
	
	//bytes to remote host.
	private long hostBytes = 0;

	//bytes to client.
	private long clientBytes = 0;
	
	/**
	 * One 256 KiB (262144 byte) read buffer serves both layers; each chunk is fully handled before
	 * the next readData call overwrites it.
	 */
	private byte[] buffer = new byte[1024*256]; 
	
	//connection should be kept alive.
	private boolean keepAlive = false; 

	//buffer to build the request.
	private StringBuilder requestBuffer = new StringBuilder();
	
	/**
	 * 60000 ms; it sets both the main-looper timeout and the wait deadline in awaitAddress.
	 */
	private static final long CONNECTION_TIMEOUT = 1000*60; 

	public ProxyConnection(IMCSDataLayer client, IMCSMultiPointLayer multiPointLayer, HttpMultiPointProxy proxy)
	{
		clientLayer = client;
		this.proxy = proxy;
		this.multiPointLayer = multiPointLayer;
		
		client.registerNotification(this);
		// Ids start at 1 and rise per instance; the id tags every log line and becomes this
		// connection's source address in connectToHost.
		connectionId = nextId++;
		MCSLogger.logInfo("ProxyConnection:" + connectionId, "created proxy connection");
	}

	private Response createErrorResponse(int code, String description, String version)
	{
		String body = "<html><body><h1>" + code + " - " + description + "</h1></body></html>";
		return buildResponse(code, description, version, body.getBytes(Charset.forName("utf-8")));
	}
	
	private Response createExceptionResponse(int code, String description, String version, Exception exception)
	{
		// The exception message is put into the HTML page as it is.
		String body = "<html><body><h1>" + code + " - " + description + "</h1><p>" + exception.getMessage() + "</p></body></html>";
		return buildResponse(code, description, version, body.getBytes(Charset.forName("utf-8")));
	}
	
	private Response buildResponse(int code, String description, String version, byte[] body) 
	{
		Response response;
		response = new Response(description, code, "text/html", body, true);
		
		response.setVersion(version);
		if (keepAlive)
		{
			response.addHeader("Connection", "Keep-Alive");
		}
		
		// A null body is sent with Content-Length 0.
		if (body != null)
			response.addHeader("Content-Length", String.valueOf(body.length));
		else 
			response.addHeader("Content-Length", String.valueOf(0));
		
		return response;
	}

	
	// builds a dotted IPv4 string from the low 32 bits of (addr + 1.1.1.1)
	private String toIpAddress(long addr) 
	{
	    addr+=0x01010101;

	    StringBuilder res = new StringBuilder(15);

	    // Each pass prepends the lowest byte, so the most significant of the four bytes ends up
	    // leftmost; bits above the low 32 never appear.
	    for (int i = 0; i < 4; i++)
	    {
	    	res.insert(0, Long.toString(addr & 0xff));

	    	if (i < 3)
	    		res.insert(0, '.');

	    	addr >>= 8;
	    }

	    return res.toString();
	}
	
	private void processClientRequest2(byte[] buffer, int count)
	{
		// Until a ready host layer exists, client bytes are request text to parse; after that they
		// are forwarded unchanged.
		if (hostLayer == null || !hostLayer.isReady())
		{
			// Appending each chunk lets a request that arrives over several reads be joined before
			// parsing.
			requestBuffer.append(new String(buffer, 0, count, Charset.forName("utf-8")));
			try 
			{
				byte[] requestBytes = requestBuffer.toString().getBytes(Charset.forName("utf-8"));
				Request request = HttpHelper.parseRequest(requestBytes, requestBytes.length);
				// When no request comes back, nothing is sent and the text stays buffered for the
				// next chunk.
				if (request != null)
				{
					String sRequest = request.toString();
					// Removes as many leading characters as the request's string form has, so any
					// text after it stays for the next parse.
					requestBuffer.delete(0,sRequest.length());

					// Blocks the calling thread until the lookup resolves or times out.
					IMCSConnectionAddress addrDestination = getDestination2(request);
					if (addrDestination != null)
					{
						if (connectToHost(addrDestination))
						{
							//check if CONNECT case
							if (request.getMethod().equals("CONNECT"))
							{
								// build ok response, indicating a tunnel is being established
								byte[] responseBytes = "HTTP/1.0 200 Connection established\r\n\r\n".getBytes(Charset.forName("utf-8"));
								// For CONNECT the request itself is not forwarded; the 200 reply
								// tells the client the tunnel is up, and later client bytes go
								// straight to the host.
								clientLayer.writeData(responseBytes, responseBytes.length);
							}
							else
							{
								// The request is sent as its re-built text, not as the raw bytes
								// the client sent.
								byte[] bytes = sRequest.getBytes(Charset.forName("utf-8"));
								sendToHost2(bytes, bytes.length);
							}
						}
						else
							sendResponseToClient2(createErrorResponse(502, "Bad Gateway", "1.0"));
					}
					else
					{
						// A null destination covers a bad port, a malformed URL, a failed lookup
						// and a timeout.
						sendResponseToClient2(createErrorResponse(400, "Bad Request", "1.0"));
					}
				}
			} 
			catch (HttpException e) 
			{
				MCSLogger.logError("ProxyConnection:" + connectionId, "processClientRequest() ", e);
				
				sendResponseToClient2(createErrorResponse(400, "Bad Request", "1.0"));
				// Clearing the buffer keeps the same bad text from being parsed again along with
				// the next chunk.
				requestBuffer.delete(0, requestBuffer.length());
			}
			catch (IOException e) 
			{
				MCSLogger.logError("ProxyConnection:" + connectionId, "processClientRequest() ", e);
				
				sendResponseToClient2(createExceptionResponse(500, "Internal Server Error", "1.0", e));
				// An I/O failure also drops the buffered text and shows the exception message in a
				// 500 page.
				requestBuffer.delete(0, requestBuffer.length());
			}
		}
		else
		{
			sendToHost2(buffer, count);
		}
	}
	
	private void sendResponseToClient2(Response response) 
	{
		// Responses are dropped, with only a log line, when the client layer is gone or not ready.
		if (clientLayer == null || !clientLayer.isReady())
		{
			MCSLogger.logInfo("ProxyConnection:" + connectionId, "sendResponseToClient() not ready for data!");
			return;
		}

		// The response's text form is written first, then the body bytes as a second write.
		byte[] bytes = response.toString().getBytes(Charset.forName("utf-8"));
		
		clientLayer.writeData(bytes, bytes.length);
		if (response.getBody() != null)
			clientLayer.writeData(response.getBody(), response.getBody().length);
	}

	/**
	 * 
	 * @param buffer - data to send
	 * @param count - num bytes to send
	 */
	private void sendToClient2(byte[] buffer, int count)
	{
		if (clientLayer == null || !clientLayer.isReady())
		{
			MCSLogger.logInfo("ProxyConnection:" + connectionId, "sendToClient() not ready for data!");
			return;
		}

		clientLayer.writeData(buffer, count);
		
		if (LOG_TRAFFIC)
		{
			clientBytes+=count;
			MCSLogger.logInfo("ProxyConnection:" + connectionId, "sent " + count + " bytes to browser. connection total=" + clientBytes + "bytes");
		}
	}

	private void sendToHost2(byte[] bytes, int count)
	{
		// Data is discarded, not queued, while the host is not ready.
		if (hostLayer == null || !hostLayer.isReady())
		{
			MCSLogger.logInfo("ProxyConnection:" + connectionId, "sendToHost() not ready for data!");
			return;
		}
		hostLayer.writeData(bytes, count);
		if (LOG_TRAFFIC)
		{
			hostBytes+=count;
			MCSLogger.logInfo("ProxyConnection:" + connectionId, "sent " + count + " bytes to remote host. connection total=" + hostBytes + "bytes");
		}
	}

	public void closeConnection2() 
	{
		MCSLogger.logInfo("ProxyConnection:" + connectionId, "closeConnection()!");
		// Each layer stops notifying this object before it is closed and is then set to null, so a
		// second call does nothing and later sends are dropped.
		if (clientLayer != null)
		{
			clientLayer.unRegisterNotification(this);
			clientLayer.closeConnection();;		
			clientLayer = null;
		}

		if (hostLayer != null)
		{
			hostLayer.unRegisterNotification(this);
			hostLayer.closeConnection();;
			hostLayer = null;
		}
	}

	/**
	 * Turns the proxy's callback lookup into a blocking call: startLookup arms a main-looper
	 * timeout and issues the request, and awaitAddress waits on lock until the callback or the
	 * timeout sets done.
	 */
	private class AddressRequest implements IResolveAddressCompletedNotification
	{
		private final Object lock = new Object();
		//requestID.
		private int requestId = -1;
		
		//the resolved address.
		private IMCSConnectionAddress address = null;
		
		//set once the lookup has resolved or timed out.
		private boolean done = false;
		
		//using a handler to make sure this will be called on main thread.
		private final Handler handler = new Handler(Looper.getMainLooper());

		/**
		 * On a cache hit the proxy calls this inside startLookup, before requestId is assigned;
		 * done is set either way, so the waiter sees the result.
		 */
		@Override
		public void onAddressResolved(int requestId, String strAddress,
				IMCSConnectionAddress address) 
		{
			MCSLogger.logInfo("ProxyConnection:" + connectionId, "resolved address " + strAddress + " -> " + address);
			
			//we got the address, remove the timeout.
			handler.removeCallbacks(timeoutRunnable);
			synchronized (lock) 
			{
				this.address = address;
				done = true;
				lock.notifyAll();
			}
		}

		//timeout 
		final Runnable timeoutRunnable = new Runnable() 
		{
			// Cancels the pending request in the proxy so a late result has no callback to reach,
			// then wakes the waiter with a null address.
			@Override
			public void run() 
			{
				MCSLogger.logInfo("ProxyConnection:" + connectionId, "resolve address requestID=" + requestId + " timeout!");
				
				//remove the request.
				proxy.cancelRequest(requestId);

				//signal fail.
				synchronized (lock) 
				{
					address = null;
					done = true;
					lock.notifyAll();
				}
			}
		};
		
		public void startLookup(String strAddress)
		{
			MCSLogger.logInfo("ProxyConnection:", "ProxyConnection - start lookup for: " + strAddress);
			// The timeout is posted before the request so that a callback firing at once can still
			// remove it.
			handler.postDelayed(timeoutRunnable, CONNECTION_TIMEOUT);
			// requestAddressLookUp2 returns 0 on a cache hit and -1 when there is no resolver;
			// with -1 no callback comes, so only the timeout or the deadline ends the wait, with
			// null.
			requestId = proxy.requestAddressLookUp2(strAddress, this);			
		}
		
		public IMCSConnectionAddress awaitAddress() throws InterruptedException
		{
			IMCSConnectionAddress res;
			synchronized (lock) 
			{
				// The wait keeps its own deadline, so it ends after CONNECTION_TIMEOUT even if
				// timeoutRunnable never runs; looping on done also absorbs spurious wakeups.
				long deadline = System.currentTimeMillis() + CONNECTION_TIMEOUT;
				long remaining;
				while (!done && (remaining = deadline - System.currentTimeMillis()) > 0)
					lock.wait(remaining);
				res = address;
			}
			return res;
		}
	}

	public boolean connectToHost(
		IMCSConnectionAddress destination)
	{
		TCPIPAddress fromAddress = new TCPIPAddress(new InetSocketAddress(toIpAddress(connectionId), 80));
		
		if (multiPointLayer != null)
		{
			try {
				// Success needs a non-null layer from the multi-point layer; a null result or an
				// MCSException makes the method return false.
				hostLayer = multiPointLayer.createConnection(destination, fromAddress);
				if (hostLayer != null)
				{
					hostLayer.registerNotification(this);
					hostLayer.addNotification(this);
					hostLayer.writeData(null, 0);

					return true;
				}
				else
				{
					MCSLogger.logInfo("ProxyConnection:" + connectionId, "connect to host " + destination.toString() + " failed!");
				}
			} catch (MCSException e) {
				MCSLogger.logError("ProxyConnection:" + connectionId, "connectToHost failed! ", e);
			}
		}
		
		return false;
	}

	@Override
	public void onConnectionClosed(IMCSDataLayer layer)
	{
		// A client close always tears down both layers and removes this object from the proxy's
		// list; a host close does so only while keepAlive is false.
		if (layer == clientLayer)
		{
			MCSLogger.logInfo("ProxyConnection:" + connectionId, "connectionClosed() -> client socket!");
			closeConnection2();
			proxy.removeConnection(this);
		}
		else if (layer == hostLayer && !keepAlive) 
		{
			MCSLogger.logInfo("ProxyConnection:" + connectionId, "connectionClosed() -> host socket!");
			closeConnection2();			
			proxy.removeConnection(this);
		}
		// Leftover request text is dropped on any close, even a host close that keeps the
		// connection.
		requestBuffer.delete(0, requestBuffer.length());
	}

	@Override
	public void onDataReceived(IMCSDataLayer layer)
	{
		int count;
		// Drains the layer until readData returns zero or less, routing each chunk by the layer it
		// came from.
		while ((count = layer.readData(buffer, buffer.length)) > 0)
		{
			// Anything not from clientLayer is treated as host data and copied to the client.
			if (layer == clientLayer)
				processClientRequest2(buffer, count);
			else
				sendToClient2(buffer, count);
		}
	}

	public IMCSConnectionAddress getDestination2(Request request)
	{
		String host = "";
		int port = 80;
		String url = request.getUrl();

		// A URL with no http(s) scheme but with a dot is read as host[:port], the usual target of
		// CONNECT; "a.b:443" gives port 443 and url "a.b".
		if (!url.startsWith("http://") && !url.startsWith("https://") && url.contains(".")) // "ip address:port" form
		{
			if (url.contains(":"))
			{
				try
				{
					int posColon = url.indexOf(":");
					// Everything after the first colon must parse as an int, so "a.b:443/x"
					// returns null; with no colon the port stays 80.
					port = Integer.parseInt(url.substring(posColon + 1));
				}
				catch (NumberFormatException e)
				{
					MCSLogger.logError("ProxyConnection:" + connectionId, "getDestination() -> bad port format.", e);
					return null;
				}
				if (port < 0)
				{
					return null;
				}

				int posColon = url.indexOf(":");
				url = url.substring(0, posColon);
			}
		}
		else
		{
			try
			{
				URL urlObject = new URL(request.getUrl());
				host = urlObject.getHost();
				if (host == null)
					host = urlObject.getPath();
				port = urlObject.getPort();
				if (port == -1)
					port = 80;
				if (host != null && host.startsWith("www."))
					url = host.substring(4);
				else
					url = host;
			}
			catch (MalformedURLException e)
			{
				MCSLogger.logError("ProxyConnection:" + connectionId, "getDestination() -> malformed format.", e);
				return null;
			}
		}

		AddressRequest addressRequest = new AddressRequest();
		// The lookup string is host:port, the same string the proxy uses as its cache key.
		addressRequest.startLookup(url + ":" + port);

		try
		{
			// An interrupted wait falls through to return null.
			return addressRequest.awaitAddress();
		}
		catch (InterruptedException e)
		{
		}

		return null;
	}
}
