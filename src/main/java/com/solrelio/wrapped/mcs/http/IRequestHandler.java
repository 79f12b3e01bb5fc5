package com.solrelio.wrapped.mcs.http;

public interface IRequestHandler
{
	void attachLayer(IHttpLayer layer);
	
	/**
	 * Checks if the handler can handle the request
	 * @param request the request to handle
	 * @return true if the handler can handle the request
	 */
	boolean canHandle(Request request);
	
	/**
	 * Cancels the current response processing
	 * @return true - if successful
	 */
	boolean cancel();
	
	/**
	 * Returns the next response to the request with given Id. Only the last
	 * response can return null. The rest must return non-null
	 * 
	 * @param requestId The id of the request to handle
	 * @return Response - the response to be send back
	 */
	Response nextResponse(int requestId);
	
	/**
	 * The handler's main task. Returns the response to the request. If the 
	 * response is not complete, the nextResponse function is called until
	 * a complete response is returned.
	 * 
	 * @param request The request to handle
	 * @param requestId The id of the request
	 * @return Response - the response to be send back
	 */
	Response handle(Request request, int requestId);
}
