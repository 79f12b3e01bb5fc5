/*
 * Connection endpoint that writes responses and reports its request id.
 */
package com.solrelio.wrapped.mcs.http;

public interface IHttpConnectionPoint  {
	void writeResponse(Response response);
	int getRequestId();
}
