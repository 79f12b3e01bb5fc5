/*
 * Announces a server on the local network by sending a UDP datagram holding "serverName,tcpPort"
 * once per second from a background thread, and stops announcing while no connection slots are
 * free. onConnectionReceived takes a slot from refCount, stops the broadcast when the count
 * reaches zero, asks to be told when that connection's data layer closes, and passes the
 * connection on to the wrapped receiver. onConnectionClosed gives the slot back and calls
 * startBroadcast again. startBroadcast does nothing unless running is true, serverName is
 * non-null, port is positive and localAddress is a TCPIPAddress.
 */
package com.solrelio.wrapped.weblink.servercore;

import com.solrelio.wrapped.mcs.common.IConnectionListener;
import com.solrelio.wrapped.mcs.common.IConnectionReceiver;
import com.solrelio.wrapped.mcs.common.IMCSConnectionAddress;
import com.solrelio.wrapped.mcs.common.IMCSConnectionClosedNotification;
import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.common.IMCSMultiPointLayer;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.tcpip.TCPIPAddress;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SocketConnListener implements IConnectionListener,
        IConnectionReceiver, IMCSConnectionClosedNotification
{

    private boolean running;
    protected String serverName;
    protected int port;
    protected IConnectionReceiver receiver;
    /**
     * Free connection slots: each received connection decrements it and each closed one increments
     * it. Starting from 1, the first connection brings it to 0 and stops the broadcast, and
     * closing that connection brings it back to 1 and broadcasting resumes.
     */
    protected int refCount;
    protected Thread broadcastThread;
    protected IMCSConnectionAddress localAddress;
    /**
     * Broadcast destination; when null, createPacket falls back to the limited broadcast address
     * 255.255.255.255.
     */
    protected InetAddress address;

    private DatagramPacket createPacket() throws UnknownHostException
    {

        InetAddress currentAddress = address;
        if (currentAddress == null)
        {
            currentAddress = InetAddress.getByName("255.255.255.255");
        }
        // The payload is the server name, a comma and the TCP port clients should connect to,
        // encoded with the platform default charset. The cast relies on startBroadcast having
        // checked that localAddress is a TCPIPAddress.
        String infoStr = serverName + "," + ((TCPIPAddress) localAddress).getPort();
        byte[] infoByteArr = infoStr.getBytes();
        // The same port field is used both as the UDP destination port and, in the thread, as the
        // local port the socket binds to.
        DatagramPacket packet = new DatagramPacket(infoByteArr,
                infoByteArr.length, currentAddress, port);
        return packet;
    }

    @Override
    public synchronized void onConnectionReceived(IMCSConnectionAddress local,
                                                  IMCSConnectionAddress remote, IMCSDataLayer dataLayer,
                                                  IMCSMultiPointLayer multiPointLayer)
    {

        // stop the broadcasting thread
        if (--refCount == 0)
        {
            stopBroadcast();
        }
        // Registering here makes onConnectionClosed run when this connection's data layer closes,
        // which returns the slot taken above.
        dataLayer.addClosedNotification(this);
        receiver.onConnectionReceived(local, remote, dataLayer,
                multiPointLayer);
    }

    protected void startBroadcast()
    {

        if (running && serverName != null && port > 0
                && localAddress != null && localAddress instanceof TCPIPAddress)
        {
            // interrupt() is overridden to also set a volatile flag, so the loop still sees the
            // stop request if the thread's interrupted status has been cleared.
            broadcastThread = new Thread()
            {

                private volatile boolean interruptRequested = false;

                @Override
                public void interrupt()
                {
                    interruptRequested = true;
                    super.interrupt();
                };

                @Override
                public void run()
                {

                    DatagramSocket socket = null;
                    String broadcastData = null;
                    DatagramPacket message = null;
                    try
                    {
                        while (!isInterrupted() && !interruptRequested)
                        {
                            try
                            {
                                // A fresh socket is opened, used for one send and closed on every
                                // pass, so the port is held only briefly.
                                socket = new DatagramSocket(port);
                                socket.setBroadcast(true);

                                // This compares references, so the packet is built on the first
                                // pass (broadcastData starts as null) and rebuilt only when
                                // serverName points to a different String object.
                                if (broadcastData != serverName)
                                {
                                    broadcastData = serverName;
                                    message = createPacket();
                                }

                                socket.send(message);
                                socket.close();
                                socket = null;
                                // One announcement per second; an interrupt during this sleep
                                // exits the loop through the InterruptedException handler.
                                sleep(1000);
                            }
                            catch (SocketException e)
                            {
                                if (socket != null)
                                {
                                    socket.close();
                                    socket = null;
                                }
                                MCSLogger.logInfo("ServerBroadcasting",
                                        e.toString());
                                // A socket error, such as a port that cannot be bound, is logged
                                // and the send is retried after 250 ms instead of ending the
                                // thread.
                                sleep(250);
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // no-op
                    }
                    catch (Exception e)
                    {
                        // Any other exception is logged and ends the broadcast thread for good.
                        MCSLogger.logInfo("ServerBroadcasting", e.toString());
                    }

                    // Closes a socket left open when an exception escaped between opening it and
                    // the normal close.
                    if (socket != null)
                    {
                        socket.close();
                    }
                }
            };

            broadcastThread.start();
        }
    }

    /**
     * Only requests the thread to stop and does not wait for it to end; clearing the field lets
     * the next startBroadcast create a new thread.
     */
    protected void stopBroadcast()
    {

        if (broadcastThread != null)
        {
            broadcastThread.interrupt();
            broadcastThread = null;
        }
    }

    @Override
    public void onConnectionClosed(IMCSDataLayer dataLayer)
    {
        dataLayer.removeClosedNotification(this);
        refCount++;
        startBroadcast();
    }
}
