/*
 * Builds HTTP responses for a registered app as the base handler does, then appends an
 * "Access-Control-Allow-Origin: *" header whenever the owning router reports itself enabled.
 */
package com.solrelio.wrapped.mcs.approuter;

import com.solrelio.wrapped.mcs.http.Response;

/**
 * HTTP Request Handler for the app router
 *
 */
public class AppRequestHandler_HTTP extends AppRequestHandler {

	private final AppRouter_HTTP router;

	public AppRequestHandler_HTTP(AppDescriptor appDescriptor, AppRouter_HTTP router) {
		super(appDescriptor);
		this.router = router;
	}

	@Override
	Response toResponse(AppMessage message) {
		Response response = super.toResponse(message);
		
		String[] headers = message.headers;
		if (headers != null) {
			response.headers = headers;
		}
		if (router.isEnabled()) {
			if (response.headers == null) {
				response.headers = new String[1];
				response.headers[0] = "Access-Control-Allow-Origin: *";
			}
			else {
				// Arrays cannot grow, so the headers go into a copy one slot longer, leaving the
				// message's own array untouched; two headers become three, with the CORS line
				// last.
				String[] newHeaders = new String[response.headers.length + 1];
				System.arraycopy(response.headers, 0, newHeaders, 0, response.headers.length);
				newHeaders[response.headers.length] = "Access-Control-Allow-Origin: *";
				response.headers = newHeaders;
			}
		}
		return response;
	}
}
