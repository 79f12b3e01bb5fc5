/*
 * Base for multipoint layers: holds the attached data layer and an active flag for subclasses,
 * plus a listener list that fans events out. Subclasses call notifyLayerCreated, which reaches
 * every listener, and notifyDataReceived, which stops at the first listener returning true.
 * isActive and getDataLayer read their fields under the instance lock.
 */
package com.solrelio.wrapped.mcs.common;

import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.utils.NotificationList;

public abstract class MCSMultiPointLayerBase implements IMCSMultiPointLayer, IMCSDataLayerNotification
	{
        /**
         * Returned by getDataLayer; null until a subclass sets it.
         */
        protected IMCSDataLayer dataLayer;
		/**
		 * Gates logDebug: when false, nothing is logged.
		 */
		protected boolean active;
		protected MultiPointLayerNotificationList notifications = new MultiPointLayerNotificationList();
		
        /*
         * removeNotification
         */
		@Override
		public void removeNotification(IMCSMultiPointLayerNotification notification)
			{
			// Null is ignored here and in addNotification.
			if (notification != null)
				{
				notifications.remove(notification);
				}
			}
		
		/*
         * addNotification
         */
		@Override
		public void addNotification(IMCSMultiPointLayerNotification notification)
			{
			if (notification != null)
				{
				notifications.addListener(notification);
				}
			}
		
		/*
		 * isActive
		 */
        public synchronized boolean isActive()
        	{
        	return active;
        	}

        /*
         * getDataLayer
         */
        @Override
        public IMCSDataLayer getDataLayer()
        	{
        	// Same monitor as isActive, so both reads see writes made under the instance lock.
        	synchronized (this)
				{
				return dataLayer;
            	}
        	}
        
        protected void notifyLayerCreated(IMCSDataLayer layer, IMCSConnectionAddress addressA, IMCSConnectionAddress addressB)
        	{
        	notifications.dispatchLayerCreated(layer, addressA, addressB);
        	}
        
        protected boolean notifyDataReceived(IMCSConnectionAddress addressA,IMCSConnectionAddress addressB, byte[] data)
        {
        	return notifications.dispatchDataReceived(addressA, addressB, data); 
        }
        
        /*
         * logDebug - logs only while the layer is active
         */
        public void logDebug(String tag, String text)
	        {
	        if (!isActive())
		        {
		        return;
		        }
	        
	        MCSLogger.logInfo(tag, text);
        	}
        
        
        private class MultiPointLayerNotificationList extends NotificationList
        	{
	        public void dispatchLayerCreated(IMCSDataLayer pNewLayer, IMCSConnectionAddress pAddressA, IMCSConnectionAddress pAddressB)
		        {
		        // Walks the list via firstIndex, get and nextIndex until get returns null.
		        int nNotification = firstIndex();
		        IMCSMultiPointLayerNotification notification;
		        while (null != (notification = (IMCSMultiPointLayerNotification)get(nNotification)))
			        {
			        notification.onLayerCreated(pNewLayer, pAddressA, pAddressB);
			        nNotification = nextIndex(nNotification);
			        }
		        }

            /** 
             * @return true as soon as one of the IMCSMultiPointLayerNotification listeners in the list returns true
             */
	        public boolean dispatchDataReceived(IMCSConnectionAddress pAddressA, IMCSConnectionAddress pAddressB, byte[] pData)
		        {
		        boolean bResult = false;
		        int nNotification = firstIndex();
		        IMCSMultiPointLayerNotification notification;
		        // Stops at the first true: with listeners returning false, true, false, only the
		        // first two are called.
		        while (false == bResult && null != (notification = (IMCSMultiPointLayerNotification)get(nNotification)))
			        {
			        // Passes this base layer as the source, not the caller of notifyDataReceived.
			        bResult = notification.onDataReceived(MCSMultiPointLayerBase.this, pAddressA, pAddressB, pData);
			        nNotification = nextIndex(nNotification);
			        }
		        return bResult;
		        }

	        public void addListener(IMCSMultiPointLayerNotification notification)
		        {
		        super.add(notification);
		        }
        	}//end of class MultiPointLayerNotificationList
        
        
      
    }//enf of class
