package com.solrelio.wrapped.mcs.approuter;

import com.solrelio.wrapped.mcs.common.MCSException;
import com.solrelio.wrapped.mcs.http.HttpUtils;
import com.solrelio.wrapped.mcs.http.IHttpLayer;
import com.solrelio.wrapped.mcs.http.IRequestHandler;
import com.solrelio.wrapped.mcs.http.Request;
import com.solrelio.wrapped.mcs.http.Response;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

/**
 * The class handles an message for an application. Usually it is created and work
 * within an instance of the AppRouter class.
 */
class AppRequestHandler implements IRequestHandler {

	private IHttpLayer httpLayer = null;

	/**
	 * The application descriptor for which this handler is created.
	 */
	private AppDescriptor descriptor;

	/**
	 * The App prefix (the app name in lower caps)
	 */
	private String appPrefix;
	
	/**
	 * Creates an instance of AppRequestHandler
	 * @param appDescriptor
	 */
	public AppRequestHandler(AppDescriptor appDescriptor) {
		if(appDescriptor != null) {
			descriptor = appDescriptor;
			// The prefix is lower-cased so canHandle can match request paths regardless of letter
			// case.
			appPrefix = descriptor.appId.appName.toLowerCase();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.solrelio.wrapped.mcs.http.IRequestHandler#attachLayer(com.solrelio.wrapped.mcs.http.IHttpLayer)
	 */
	@Override
	public void attachLayer(IHttpLayer httpLayer) {
		this.httpLayer = httpLayer;
	}

	/* (non-Javadoc)
	 * @see com.solrelio.wrapped.mcs.http.IRequestHandler#canHandle(com.solrelio.wrapped.mcs.http.Request)
	 */
	@Override
	public boolean canHandle(Request request) {
		String uri = null;
		if (request != null) {
			uri = HttpUtils.extractPath(request.getUri());
		}
		// Matching is a case-insensitive prefix test on the path only; a null request or an
		// unextractable path is not handled.
		return uri != null && uri.toLowerCase().startsWith(appPrefix);
	}

	/* (non-Javadoc)
	 * @see com.solrelio.wrapped.mcs.http.IRequestHandler#cancel()
	 */
	@Override
	public boolean cancel() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.solrelio.wrapped.mcs.http.IRequestHandler#nextResponse(int)
	 */
	@Override
	public Response nextResponse(int connectionID) {
		return null;
	}
	
	@Override
	public Response handle(Request request, int connectionID) {
		String path = HttpUtils.extractPath(request.getUri().toLowerCase());
		String method = request.getMethod().toUpperCase();
		byte[] body = request.getBody();
		
		AppMessage message = new AppMessage(path, method, body, 0, connectionID);

		AppMessage returnedMsg = null;

		// Holding the descriptor lock makes the server check, the startup call and the enqueue one
		// step, so a server that attaches meanwhile cannot miss this message.
		synchronized (descriptor) {
			// With no server attached, the app is asked to start; the server may still be absent
			// afterwards.
			if (descriptor.server == null) {
				descriptor.startupConfig.onAppStarted(descriptor.appId);
			}

			IAppServer server = descriptor.server;
			
			if (server != null) {
				returnedMsg = server.process(message);
			} else {
				// Without a server the message is queued and null is returned; its response is
				// sent later by dispatchMessages. If the queue is full, the error is logged and
				// the message is dropped.
				MsgInfo msgInfo = new MsgInfo(message);

				try {
					descriptor.messageQueue.enqueue(msgInfo);
				} catch (MCSException e) {
					MCSLogger.logError("RequestHandlerWrapper", e.toString());
				}
			}
		}

		// Send any returned message to HTTP
		Response response = null;
		if (returnedMsg != null) {
			response = toResponse(returnedMsg);
		}
		return response;
	}
	
	Response toResponse(AppMessage message) {
		Response response = new Response(message.path, message.status, message.method, message.body, message.contentType);
		response.headers = message.headers;
		response.raw = message.raw;
		return response;
	}

	public MsgInfo takeMessage() {
		MsgInfo msgInfo = null;

		synchronized (descriptor) {
			// Dequeue happens only after this size check under the same lock, so it cannot
			// underflow.
			if (descriptor.messageQueue.size() > 0) {
				try {
					msgInfo = descriptor.messageQueue.dequeue();
				} catch (MCSException e) {
					// NOTE: This exception will never be thrown as there is a check that the queue is not empty
					MCSLogger.logError("RequestHandlerWrapper", e.toString());
				}
			}
		}

		return msgInfo;
	}

	public void dispatchMessages(IAppServer server) {
		MsgInfo msgInfo;

		// Drains the queue one message at a time; the descriptor lock is released between
		// messages, so new requests can still be queued.
		while ((msgInfo = takeMessage()) !=null) {
			AppMessage msg;
			synchronized (server) {
				// wait till the app server is ready to process the message (state 2)
				while (server.getState() != 2) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						MCSLogger.logError("RequestHandlerWrapper", e.toString());
					}
				}

				msg = server.process(msgInfo.message);

				if (msg != null) {
					int connectionID = msgInfo.message.connectionID;
					Response response = toResponse(msg);
					IHttpLayer httpLayer;
					synchronized (this) {
						// The layer is read under this object's lock. If it is gone, dispatching
						// stops; this response is discarded and later messages stay queued.
						httpLayer = this.httpLayer;
					}
					if (httpLayer == null) {
						break;
					}
					httpLayer.sendResponse(connectionID, response); 
				}
			}
		}
	}
}
