/*
 * Server side of one WebLink session: it answers the client's video configuration command by
 * picking and starting a frame encoder, reports the settings it chose back to the client, and
 * tears everything down on disconnect. handleCommand sends command id 32 to applyVideoConfig,
 * which tries encoders from FrameEncoderFactory, removing each failed encoder's type bit from the
 * flags, and then swaps the new encoder in under the object lock. disconnect clears the
 * connection, the encoder and the video settings under that same lock. When the data layer closes,
 * the registered IWLConnectionClosedNotification listeners are notified. Subclasses decide which
 * resolutions are supported and react after a configuration has been applied.
 */
package com.solrelio.wrapped.weblink.servercore;

import com.solrelio.wrapped.mcs.common.IMCSConnectionClosedNotification;
import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.utils.NotificationList;
import com.solrelio.wrapped.weblink.core.WebLinkConnection;
import com.solrelio.wrapped.weblink.core.commandhandling.Command;
import com.solrelio.wrapped.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.wrapped.weblink.core.commandhandling.VideoConfigCommand;
import com.solrelio.wrapped.weblink.core.frameencoding.FrameEncoderFactory;
import com.solrelio.wrapped.weblink.core.frameencoding.IFrameEncodedHandler;
import com.solrelio.wrapped.weblink.core.frameencoding.IFrameEncoder;

public abstract class WebLinkServerConnection implements ICommandHandler, IMCSConnectionClosedNotification, IFrameEncodedHandler
{
    protected IMCSDataLayer dataLayer = null;
    protected WebLinkConnection connection = null;
    protected IFrameEncoder frameEncoder = null;
    protected int bitRate = 0;
    protected int refreshRate = 0;
    protected int height = 0;
    protected int width = 0;
	/**
	 * Semicolon-separated "type:param" entries as sent by the client; after a successful
	 * configuration it holds only the chosen encoder's param.
	 */
	protected String encoderParams = null;

    /**
     * When this returns false, applyVideoConfig finds no encoder and the client is disconnected.
     */
    protected abstract boolean isResolutionSupported(int w, int h);
    protected abstract void onVideoConfigApplied();

    protected int pendingFlags = 0;

    protected ConnectionClosedNotificationList closeNotifications = new ConnectionClosedNotificationList();

    protected void applyVideoConfig(final VideoConfigCommand cmd)
    {
        // Without a live connection the command is ignored entirely, and no fields change.
        if(connection != null)
        {
            final int clientEncoderFlags = cmd.getEncoderFlags();
            IFrameEncoder encoder = null;
            String usedEncodingParams = null;

            // The requested values are stored before the resolution check, so they stay in the
            // fields even when the request is rejected.
            width = cmd.getWidth();
            height = cmd.getHeight();
            refreshRate = cmd.getRefreshRate();
            bitRate = cmd.getBitRate();

            encoderParams = cmd.getConfigString();
            if(!isResolutionSupported(width, height))
            {
                // If the resolution is not supported, this will lead to disconnect...
                // Nothing to do
            }
            else
            {
                int flags = clientEncoderFlags;

                // Fallback example: with flags 0b0110, if the best match has type 0b0100 and fails
                // to start, flags become 0b0010 and the search repeats. The loop ends on the first
                // encoder that starts, or when the factory returns null.
                do
                {
                    // Find best encoder
                    encoder = FrameEncoderFactory.getInstance().findBestEncoder(flags);
                    if (encoder != null)
                    {
                        // Each candidate gets only its own entry from the client's parameter list,
                        // or null if there is none.
                        String pEncoderParams = findEncoderParam(encoderParams, encoder.getType());

                        if(encoder.encode(width, height, refreshRate, bitRate, 
                                pEncoderParams, this))
                        {
                            // The encoder was successfully started
                            // It may have changed the resolution and bit-rate, but that's
                            // fine
                            usedEncodingParams = pEncoderParams;

                            break;
                        }
                        else
                        {
                            // Disable this encoder
                            // try with the next encoder
                            flags &= ~encoder.getType();
                            encoder = null;
                        }
                    }
                    else
                    {
                        // There is no encoder available at the moment. This can only happen if
                        // the encoders are not yet initialized
                        break;
                    }
                } while (true);
            }

            final WebLinkConnection con;
            // The connection is read again under the lock because disconnect may have cleared it
            // on another thread during the encoder search. In that case the newly started encoder
            // is reset and nothing is reported.
            synchronized(this)
            {
            con = connection;
            if(con == null)
            {
                if(encoder != null)
                {
                    encoder.reset();
                }
                return;
            }

            // reset the old encoder
            if(frameEncoder != null)
            {
                // The previous encoder is reset before being replaced, so two encoders never stay
                // assigned to this connection at once.
                frameEncoder.reset();
                frameEncoder = null;
            }

            // apply the new encoder
            frameEncoder = encoder;
            }

            if (encoder != null)
            {
                // The reply uses the stored size, rate and bit rate together with the chosen
                // encoder's type and its own parameter string, not the client's full list.
                VideoConfigCommand videoConfigCmd = new VideoConfigCommand(
                        width, height, refreshRate, bitRate,
                        encoder.getType(), usedEncodingParams);
                con.sendCommand(videoConfigCmd);
                encoderParams = usedEncodingParams;
                onVideoConfigApplied();
            }
            else
            {
                // No suitable encoder was found - kick out the client
                new Thread(new Runnable()
                {
                    // disconnect runs on a new thread, so applyVideoConfig returns without waiting
                    // for the connection to close.
                    @Override
                    public void run()
                    {
                        disconnect();
                    }
                }).start();
            }
        }
    }

    @Override
    public boolean handleCommand(Command cmd)
    {
        if (cmd != null) {
            if (cmd.isValid()) {
                // 32 is the video configuration command
                if (cmd.getCommandId() == 32) {
                    // The raw command buffer is reparsed as a video configuration. Returning true
                    // marks the command as handled; null, invalid or other commands return false.
                    VideoConfigCommand videoCmd = new VideoConfigCommand(cmd.getBuffer());
                    applyVideoConfig(videoCmd);
                    return true;
                }
            }
        }
        return false;
    }

    public void disconnect()
    {
        // The field is read once into a local; once disconnect has set connection to null, a later
        // call does nothing.
        WebLinkConnection con = connection;
        if(con != null)
        {
            IFrameEncoder encoder;
            
            // To avoid any client generated requests while encoder is closed,
            // close it and null the object in a syncronized block.
            // This will make sure that any client command will fail instead of hang

            synchronized(this)
            {

                encoder = frameEncoder;

                frameEncoder = null;
                connection = null;
                bitRate = 0;
                refreshRate = 0;
                height = 0;
                width = 0;
                encoderParams = null;
            }

            // The encoder reset and the connection close run outside the lock, so other threads
            // waiting on this object are not blocked by them.
            if (encoder != null)
            {
                encoder.reset();
            }

            con.close();
        }
    }

    // Helper functions
    protected String findEncoderParam(String encoderParams, int encoderType)
    {
        String encoderParam = null;

        if (encoderParams != null)
        {
            // Example: "1:abc;4:x=1" with encoderType 4 gives "x=1". Entries that do not split
            // into exactly two parts on ':' are skipped, the first match wins, and the result is
            // null when there is no match or encoderParams is null.
            String params[] = encoderParams.split(";");
            for (String param : params)
            {
                String encoderParamValue[] = param.split(":");
                if (encoderParamValue.length == 2)
                {
                    if (encoderParamValue[0].equals(Integer.toString(encoderType)))
                    {
                        encoderParam = encoderParamValue[1];
                        break;
                    }
                }
            }
        }

        return encoderParam;
    }

    @Override
    public void onConnectionClosed(IMCSDataLayer dataLayer)
    {
        // The argument is ignored and the stored field is checked instead; nulling it below makes
        // repeated close calls do nothing.
        if(this.dataLayer != null)
        {
            this.dataLayer.removeClosedNotification(this);
            this.dataLayer = null;

            // Notify all the listeners
            closeNotifications.notifyClosed();

            // If there is an active connection, close it
            if(connection != null)
            {
                // After a close from the transport, the encoder and session state are released
                // through the same path as an explicit disconnect.
                disconnect();
            }
        }
    }

    public void removeCloseNotification(IWLConnectionClosedNotification listener)
    {
        closeNotifications.remove(listener);
    }

    /**
     * Walks the NotificationList from firstIndex() through nextIndex() until get returns null, and
     * passes the enclosing connection to each listener.
     */
    private class ConnectionClosedNotificationList extends NotificationList
    {
        public void notifyClosed()
        {
            int listIndex = firstIndex();
            IWLConnectionClosedNotification notification;
            
            do
            {
                notification = (IWLConnectionClosedNotification)get(listIndex);
                if(notification == null)
                {
                    break;
                }
                
                notification.onConnectionClosed(WebLinkServerConnection.this);
                listIndex = nextIndex(listIndex);
            } while(true);
        }
    }
}
