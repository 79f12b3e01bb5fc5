/*
 * Holds the default options, such as the listening port, for an HTTP socket server.
 */
package com.solrelio.wrapped.mcs.http.android;

import com.solrelio.wrapped.mcs.socketserver.SocketServerLayer;

public class HttpServer extends SocketServerLayer
{
	public static class HttpServerOptions 
	{
		public int port = 7070;
	}
}
