package com.solrelio.wrapped.mcs.connectionmanager;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

/**
 * Runs the manager's auto-connect loop on its own named thread. An interrupt ends the loop and is
 * logged, not rethrown.
 */
class ConnectionManager$1 extends Thread
{
    ConnectionManager manager;

    @Override
    public void run()
    {
        setName("ConnectionManager_AutoConnectThread");
        try
        {
            MCSLogger.logInfoText("ConnectionManager", "AutoConnectThread START");
            manager.runAutoConnect();
        }
        catch (InterruptedException e)
        {
            MCSLogger.logInfoText("ConnectionManager", "AutoConnectThread interrupted!");
        }
        finally
        {
            MCSLogger.logInfoText("ConnectionManager", "AutoConnectThread STOP");
        }
    }
}
