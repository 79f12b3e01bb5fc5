/*
 * Binds one data-layer connection to the HTTP layer. Incoming bytes are appended to a growing
 * buffer until HttpHelper parses a full request. The HTTP layer then supplies a handler, and its
 * response, follow-up parts or body-handler output are written back. Reading and parsing hold the
 * object lock while handling runs outside it, so onConnectionClosed can clear the data layer and
 * cancel the current handler meanwhile. Writing a response marked complete closes the connection.
 */
package com.solrelio.wrapped.mcs.http.android;

import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.common.IMCSDataLayerNotification;
import com.solrelio.wrapped.mcs.common.MemoryPool;
import com.solrelio.wrapped.mcs.http.HttpUtils;
import com.solrelio.wrapped.mcs.http.IHttpConnectionPoint;
import com.solrelio.wrapped.mcs.http.IHttpLayer;
import com.solrelio.wrapped.mcs.http.IRequestHandler;
import com.solrelio.wrapped.mcs.http.Request;
import com.solrelio.wrapped.mcs.http.Response;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

public class HttpConnectionPoint implements IMCSDataLayerNotification, IHttpConnectionPoint
{
	private static final String 		TAG = "HttpConnectionPoint";
	/**
	 * Size of each read and the step by which the request buffer grows.
	 */
	private static final int 			BUFFER_SIZE = MemoryPool.s_iMaxMessageSize;
	
	private byte[] 						readBuffer;
	/**
	 * Accumulates bytes across reads until a full request parses; bufferLength counts the valid
	 * prefix.
	 */
	private byte[] 						requestBuffer;
	private IMCSDataLayer 				dataLayer;
	private IHttpLayer 					httpLayer;
	private int 						bufferCapacity;
	private int 						bufferLength;
	private IRequestHandler     		currentHandler = null;
	private int 						requestId = -1;
	
	public HttpConnectionPoint(IMCSDataLayer dataLayer, IHttpLayer httpLayer)
	{
		readBuffer = new byte[BUFFER_SIZE];
		requestBuffer = new byte[BUFFER_SIZE];
		bufferCapacity = BUFFER_SIZE;
		bufferLength = 0;
		this.httpLayer = httpLayer;
		this.dataLayer = dataLayer;
		dataLayer.addNotification(this);
	}
	
	/**
	 * Copies bufferLen bytes from readBuffer onto the end of requestBuffer. One growth step is
	 * enough because each read asks for at most BUFFER_SIZE bytes.
	 */
	private void appendBuffer(int bufferLen)
	{
		// If longer than the capacity, increase it by BUFFER_SIZE
		if(bufferLength + bufferLen > bufferCapacity)
		{
			bufferCapacity += BUFFER_SIZE;
			byte[] tmpBuffer = new byte[bufferCapacity];
			System.arraycopy(requestBuffer, 0, tmpBuffer, 0, bufferLength);
			requestBuffer = tmpBuffer;
		}
		
		// Copy the read bytes in the buffer for parsing
		System.arraycopy(readBuffer, 0, requestBuffer, bufferLength, bufferLen);
		bufferLength += bufferLen;
	}
	
	
	private void processRequest(Request request)
	{
		IRequestHandler handler;
		synchronized(this)
		{
			// Reading httpLayer once keeps the null check and the lookup on the same reference,
			// since onConnectionClosed clears the field outside the lock.
			IHttpLayer layer = httpLayer;
			if(layer == null)
			{
				MCSLogger.logInfo(TAG, "processRequest: no httpLayer");
				return;
			}
			handler = layer.findHandler(request);
			// Kept so onConnectionClosed can cancel the handler while handle runs outside the
			// lock.
			currentHandler = handler;
		}
		
		if(handler != null)
		{
			Response response = handler.handle(request, requestId);
			if(response != null)
			{
				writeResponse(response);
				if(dataLayer != null)
				{
					if(response.getBodyHandler() != null)
					{
						try
						{
							// The body handler sends the rest itself; if it throws, a 500 is
							// written after whatever already went out.
							response.getBodyHandler().writeBody(response, requestId, dataLayer);
						}
						catch(Exception e)
						{
							Response server_error = new Response("Server error", 500, null, null, true);
							writeResponse(server_error);
						}
					}
					else
					{
						// Pulls follow-up parts until one is complete, stopping early once a close
						// clears dataLayer.
						while(dataLayer != null && !response.isComplete())
						{
							response = currentHandler.nextResponse(requestId);
							if(response == null)
							{
								// A null part ends the stream: a raw, complete, empty response
								// writes zero bytes and closes the connection.
								response = new Response();
								response.setRaw(true);
								response.setComplete(true);
							}
							writeResponse(response);
						}
					}
				}
			}
			else
			{
				Response notFound = new Response("Not Found", 404, null, null, true);
				writeResponse(notFound);
			}
			currentHandler = null;
		}
		else
		{
			// Nothing is written, so the connection stays open.
			MCSLogger.logInfo(TAG, "processRequest: no handler found");
		}
	}

	public void writeResponse(Response response)
	{
		if(response != null)
		{
			byte[] data = HttpUtils.toBytes(response);
			IMCSDataLayer layer = dataLayer;
			if(layer != null)
			{
				layer.writeData(data, data.length);
				// An interim part is sent without Content-Length and leaves the connection open.
				if(response.isComplete())
				{
					layer.closeConnection();
				}
			}
		}
	}
	
	public int getRequestId()
	{
		return requestId;
	}
	
	public void setRequestId(int requestId)
	{
		this.requestId = requestId;
	}
	
	@Override
	public void onConnectionClosed(IMCSDataLayer dataLayer)
	{
		synchronized (this)
		{
			// Checked under the lock so a repeated close notification does nothing.
			if(this.dataLayer == null)
			{
				return;
			}
			this.dataLayer = null;
		}
		
		if(currentHandler != null)
		{
			currentHandler.cancel();
		}
		
		httpLayer.removeConnectionPoint(this);
		httpLayer = null;
		readBuffer = null;
		requestBuffer = null;
	}

	@Override
	public void onDataAvailable(IMCSDataLayer dataLayer)
	{
		Request request = null;
		synchronized(this)
		{
			if(this.dataLayer == null)
			{
				return;
			}
			// Read all available bytes and append them to the request buffer
			int bufferLen;
			do
			{
				bufferLen = this.dataLayer.readData(readBuffer, BUFFER_SIZE);
				if(bufferLen > 0)
				{
					appendBuffer(bufferLen);
				}
			} while (bufferLen > 0);

			// Try to parse the request buffer
			try
			{
				// A null result, as for a body shorter than Content-Length, keeps the buffered
				// bytes for the next notification; exceptions are logged and the bytes are kept
				// too.
				request = HttpHelper.parseRequest(requestBuffer, bufferLength);
				if(request != null)
				{
					// Reset the buffer, so that it is open to the next request
					bufferLength = 0; 
				}
			}
			catch(Exception e)
			{
				MCSLogger.logError(TAG, "onDataReceived: ", e);
			}
		}
		
		if(request != null)
		{
			processRequest(request);
		}
	}

}
