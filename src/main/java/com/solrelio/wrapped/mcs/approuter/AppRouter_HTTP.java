package com.solrelio.wrapped.mcs.approuter;

import com.solrelio.wrapped.mcs.http.IHttpLayer;
import com.solrelio.wrapped.mcs.http.Response;

import java.util.Arrays;

/**
 * 
 * Represents a class that serves as an entry point to the application.
 * 
 */
public abstract class AppRouter_HTTP extends AppRouter_base {
	private IHttpLayer httpLayer;

	/**
	 * One handler per registered app, indexed by the registration index; access is guarded by
	 * locking handlersLock. The array grows as apps are registered.
	 */
	private AppRequestHandler[] handlers = new AppRequestHandler[0];

	private final Object handlersLock = new Object();

	private AppRequestHandler handler;

	private boolean enabled;
	
	@Override
	protected void onAppRegistered(int index, AppDescriptor descriptor) {
		AppRequestHandler requestHandler;
		// Only the slot write is locked; the layer call stays outside so the lock is never
		// held across it.
		synchronized (handlersLock) {
			if (index >= handlers.length) {
				handlers = Arrays.copyOf(handlers, index + 1);
			}
			handlers[index] = requestHandler = new AppRequestHandler_HTTP(descriptor, this);
		}
		httpLayer.addRequestHandler(requestHandler);
	}

	@Override
	protected void onServerAttached(int index, IAppServer server) {
		AppRequestHandler requestHandler;
		synchronized (handlersLock) {
			requestHandler = index < handlers.length ? handlers[index] : null;
		}
		if (requestHandler != null) {
			// Queued messages are delivered on the thread that attaches the server, which blocks
			// until the queue is empty.
			requestHandler.dispatchMessages(server);
		}
	}

	@Override
	protected void onServerDetached(int index, IAppServer server) {
	}

	@Override
	protected void onAppUnregistered(int index, AppDescriptor descriptor) {
		AppRequestHandler requestHandler;
		synchronized (handlersLock) {
			// The slot is cleared before the handler is removed from the layer, so a concurrent
			// attach finds no handler.
			requestHandler = index < handlers.length ? handlers[index] : null;
			if (requestHandler != null) {
				handlers[index] = null;
			}
		}
		if (requestHandler != null) {
			httpLayer.removeRequestHandler(requestHandler);
		}
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	@Override
	public void dispatchMessage(AppMessage msg) {
		Response response = handler.toResponse(msg);
		httpLayer.sendResponse(msg.connectionID, response);
	}
}
