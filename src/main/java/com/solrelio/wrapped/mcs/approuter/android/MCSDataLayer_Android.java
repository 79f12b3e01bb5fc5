package com.solrelio.wrapped.mcs.approuter.android;

import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.common.IMCSDataLayerNotification;

////////////////////////////////////////////////////////////////////////////////
//! The Android IPC implementation of the MCSDataLayer interface
/*! 

	\ingroup approuter
	
	\internal
*/
////////////////////////////////////////////////////////////////////////////////
public class MCSDataLayer_Android extends IMCSDataLayer_Android.Stub 
{
	/**
	 * At most five remote listeners can be registered. Once all slots are taken, addNotification
	 * drops further ones without notice.
	 */
	private static final int MAX_NOTIFICATIONS = 5;
	
	private IMCSDataLayerNotification_Android notifications[] = new IMCSDataLayerNotification_Android[MAX_NOTIFICATIONS];
	
	private IMCSDataLayer 										dataLayer = null;
	private final IMCSDataLayerNotification 	dataLayerNotification = new IMCSDataLayerNotification()
	{
		//! Forwards the event to all registered notifications
		@Override
		public void onConnected(IMCSDataLayer dataLayer)
		{
			// Remote callbacks run while the array lock is held, so add and remove calls from
			// other threads wait until every listener has been called.
			synchronized(notifications)
			{
				for (int i = 0; i < MAX_NOTIFICATIONS; i++)
				{
					if (notifications[i] != null)
					{
						// A listener that throws is ignored, so the remaining listeners still get
						// the event.
						try
						{
							notifications[i].onConnected();
						}
						catch (Exception e)
						{
							;
						}
					}
				}
			}
		}

		@Override
		public void onConnectionClosed(IMCSDataLayer dataLayer)
		{
			try
			{
				// Closing through closeConnection means listeners get onError and this object's
				// callback is unregistered from the layer.
				closeConnection();
			} catch (Exception e)
			{
				;	
			}
		}
	};

	@Override
	public void addNotification(IMCSDataLayerNotification_Android notification)
	{
		//
		// add the object to a free slot
		//
		int freeSlot = MAX_NOTIFICATIONS;
		if (notification != null)
		{
			synchronized(notifications)
			{
				int i;
				// The lowest empty index becomes the free slot. An existing entry ends the loop
				// early, so the same listener is never stored twice.
				for (i = 0; i < MAX_NOTIFICATIONS; i++)
				{
					// if already in the list, exit
					if (notifications[i] == notification)
					{
						break;
					}
					
					// save the free slot
					if ((notifications[i] == null) && (freeSlot > i))
					{
						freeSlot = i;
					}
				}
				
				// if not added to the list, put it in the free slot
				if (i == MAX_NOTIFICATIONS && freeSlot < MAX_NOTIFICATIONS)
				{
					notifications[freeSlot] = notification;
				}
			}
		}
	}
	
	@Override
	public void removeNotification(IMCSDataLayerNotification_Android notification)
	{
		if (notification != null)
		{
			synchronized(notifications)
			{
				//
				// go through the registered notifications
				// and find the required notification
				//
				for (int i = 0; i < MAX_NOTIFICATIONS; i++)
				{
					if (notifications[i] == notification)
					{
						notifications[i] = null;
						break;
					}
				}
			}
		}
	}

	@Override
	public void sendData(byte[] data, int size)
	{
		// The field is read once, so the null check and the call use the same layer even if
		// closeConnection clears the field in between.
		IMCSDataLayer layer = dataLayer;
		if(layer != null)
		{
			layer.sendData(data, size);
		}
	}
	
	@Override
	public int receiveData(byte[] data, int size)
	{
		// Returns 0 when no layer is attached.
		int res = 0;
		IMCSDataLayer layer = dataLayer;
		if(layer != null)
		{
			res = layer.receiveData(data, size);
		}
		return res;
	}

	@Override
	public void closeConnection()
	{
		// Once the field is cleared, later calls do nothing, so listeners are not told twice.
		IMCSDataLayer layer;
		synchronized(this)
		{
			layer = dataLayer;
			dataLayer = null;
		}
		if(layer != null)
		{
			synchronized(notifications)
			{
				//
				// go through the registered notifications
				// and notify each of them of the event
				//
				for (int i = 0; i < MAX_NOTIFICATIONS; i++)
				{
					if (notifications[i] != null)
					{
						try
						{
							notifications[i].onError();
						}
						catch (Exception e)
						{
							;
						}
					}
				}
			}
			
			// The callback is unregistered before the layer is closed, so the layer being closed
			// no longer reaches this object.
			layer.unregisterNotification(dataLayerNotification);
			layer.closeConnection();
		}
	}

	public void setDataLayer(IMCSDataLayer dataLayer)
	{
		// A null argument leaves the current layer in place.
		if(dataLayer != null)
		{
			this.dataLayer = dataLayer;
			// Attaching a layer sends onDisconnected to every listener. onConnected is sent only
			// when the layer itself reports it.
			this.dataLayer.registerNotification(dataLayerNotification);
			 
			synchronized(notifications)
			{
				//
				// go through the registered notifications
				// and notify each of them of the event
				//
				for (int i = 0; i < MAX_NOTIFICATIONS; i++)
				{
					if (notifications[i] != null)
					{
						try
						{
							notifications[i].onDisconnected();
						}
						catch (Exception e)
						{
							;
						}
					}
				}
			}
		}
	}
	
	public boolean isConnected()
	{
		return dataLayer != null;
	}
}
