package com.solrelio.wrapped.weblink.servercore;

import com.solrelio.wrapped.mcs.common.IConnectionListener;
import com.solrelio.wrapped.mcs.common.IConnectionReceiver;

/**
 * Base class that handles a single WebLink Connection
 *
 */
public abstract class WebLinkServerCore implements IWLConnectionClosedNotification, IConnectionReceiver
{
    protected IConnectionListener listener = null;
    // Whether the server is running
    protected boolean started = false;
    protected WebLinkServerConnection connection = null;
    
    /**
     * Forgets the closed connection and stops listening to it, so the next connection can be
     * handled.
     */
    @Override
    public void onConnectionClosed(WebLinkServerConnection connection)
    {
        connection.removeCloseNotification(this);
        this.connection = null;   
    }
}
