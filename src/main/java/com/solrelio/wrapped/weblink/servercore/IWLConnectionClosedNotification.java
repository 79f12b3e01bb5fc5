package com.solrelio.wrapped.weblink.servercore;

/** Listener interface for WebLink connection closed event*/
public interface IWLConnectionClosedNotification {
    /**
     * Method called when the WebLink connection has been closed.
     * @param connection the connection that has been closed
     */
    void onConnectionClosed(WebLinkServerConnection connection);
}
