/*
 * Fallback handler that accepts every request and answers each call, initial or follow-up, with a
 * complete 404 carrying an empty body.
 */
package com.solrelio.wrapped.mcs.http;

public class NotFoundHandler implements IRequestHandler
{
	public void attachLayer(IHttpLayer layer)
	{
	}

	@Override
	public boolean canHandle(Request request) {
		return true;
	}

	@Override
	public boolean cancel() {
		// Nothing to cancel, so it reports failure.
		return false;
	}

	@Override
	public Response nextResponse(int requestId) {
		return new Response("Not Found", 404, null, null, true);
	}

	@Override
	public Response handle(Request request, int requestId) {
		return new Response("Not Found", 404, null, null, true);
	}
}
