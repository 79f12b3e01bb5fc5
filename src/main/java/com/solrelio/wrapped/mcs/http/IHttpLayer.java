/*
 * Routes requests to registered handlers, unregisters connection points, and sends responses by
 * request id.
 */
package com.solrelio.wrapped.mcs.http;

public interface IHttpLayer {
	
	IRequestHandler findHandler(Request request);

	void addRequestHandler(IRequestHandler handler);

	void removeRequestHandler(IRequestHandler handler);

	void removeConnectionPoint(IHttpConnectionPoint connPoint);

	void sendResponse(int id, Response response);
}
