/*
 * Multiplexes several multipoint layers behind one IMCSMultiPointLayer and forwards their events
 * to its own listener lists. The layer that last delivered data through onDataReceived becomes
 * activeLayer; getDataLayer and createConnectionPoint prefer it and fall back to the first layer
 * in layers that has a data layer. attachDataLayer hands the same data layer to every sub-layer.
 * Connection and resolve requests go to separate listener lists, each with its own stopping rule.
 * Methods that touch activeLayer lock the instance, and loops over layers lock the list itself.
 */
package com.solrelio.wrapped.mcs.common;

import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.utils.NotificationList;

import java.util.ArrayList;

public class MCSMultiPointSwitcher implements IMCSMultiPointLayerNotification, IMCSMultiPointLayer, IResolveAddressRequestedNotification, IConnectionListenerNotification, IConnectionListener, IResolveAddress, IDatagramHandler, IDatagramReceiver
    {
        private static final String logTag = "MCSMultiPointSwitcher";
        /**
         * Null until onDataReceived sets it; createConnectionPoint may also switch it to another
         * sub-layer.
         */
        protected IMCSMultiPointLayer activeLayer = null;
        /**
         * Raw list of IMCSMultiPointLayer sub-layers; every loop over it holds its monitor.
         */
        protected ArrayList layers = new ArrayList();
        protected MultiPointLayerNotificationList notifications = new MultiPointLayerNotificationList();
        /**
         * Asked by onResolveAddressRequested; the result is true if any listener returns true.
         */
        protected ResolveAddressRequestedNotificationList resolveRequests = new ResolveAddressRequestedNotificationList();
        /**
         * Asked in turn by acceptConnection until one returns a non-null address; all are told of
         * closed connections.
         */
        protected ConnectionListenerNotificationList connectionListeners = new ConnectionListenerNotificationList();
        
        /*
         * removeNotification
         */
        @Override
        public void removeNotification(IMCSMultiPointLayerNotification notification)
	        {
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
		        notifications.add(notification);
		        }
	        }
        
        /*
         * always returns 0
         */
        @Override
        public int lookupAddressId(String text)
	        {
	        return 0;
	        }
        
        /*
         * onDataReceived redirects the onDataReceived event to all notifications listening for it
         */
        @Override
        public synchronized boolean onDataReceived(IMCSMultiPointLayer pPointLayer, IMCSConnectionAddress pAddressA, IMCSConnectionAddress pAddressB, byte[] pData)
	        {
	        // Recorded under the instance lock so getDataLayer and createConnectionPoint favour
	        // the layer that most recently produced data; listeners then run while that lock is
	        // held.
	        activeLayer = pPointLayer;
	        return notifications.dispatchDataReceived(pPointLayer, pAddressA, pAddressB, pData);
	        }

        /*
         * getDataLayer extracts the dataLayer from the currently active multipint point layer (from the list of layers)
         */
        @Override
        public synchronized IMCSDataLayer getDataLayer()
	        {
	        IMCSDataLayer dataLayer = null;
	        if (activeLayer != null)
		        {
		        dataLayer = activeLayer.getDataLayer();
		        }
	        // Reached when there is no active layer or it has no data layer yet; with layers [A
	        // without, B with], B's data layer is returned, while activeLayer stays unchanged.
	        if (dataLayer == null)
		        {
		        synchronized (layers)
			        {
			        int nCount = layers.size();
			        for (int nLayer = 0; nLayer < nCount; ++nLayer)
				        {
				        IMCSMultiPointLayer layer = (IMCSMultiPointLayer)layers.get(nLayer);
				        dataLayer = layer.getDataLayer();
				        if (dataLayer != null)
					        {
					        break;
					        }
				        }
			        }
		        }
	        return dataLayer;
	        }

        /*
         * forwards the connection request to the connection listeners
         */
        @Override
        public IMCSConnectionAddress acceptConnection(IMCSConnectionAddress pAddressA, int nHeader, IConnectionReceiver pReceiver)
	        {
	        // The first non-null address wins and the remaining listeners are not asked; null
	        // means none accepted.
	        return connectionListeners.findAcceptingConnection(pAddressA, nHeader, pReceiver);
	        }

        /*
         * notifies the connection listeners that the connection is closed
         */
        @Override
        public void onConnectionClosed(IMCSConnectionAddress address)
	        {	        
	        connectionListeners.notifyConnectionClosed(address);
	        }

        
        /*
         * forwards the layer creation to the notifications
         */
        @Override
        public void onLayerCreated(IMCSDataLayer pNewLayer, IMCSConnectionAddress pAddressA, IMCSConnectionAddress pAddressB)
	        {
	        notifications.dispatchLayerCreated(pNewLayer, pAddressA, pAddressB);
	        }
        
        /*
         * forwards the resolve request to the resolve request listeners
         */
        @Override
        public boolean onResolveAddressRequested(IResolveAddress pResolver, int nServiceId, String hint)
	        {       
	        // Unlike data dispatch, every listener is asked even after one returns true.
	        return resolveRequests.dispatchResolveRequest(pResolver, nServiceId, hint);
	        }

        
        @Override
        public boolean resolveAddress(int nServiceId, String hint, IMCSConnectionAddress address) {
			// Returns false for every input and leaves address unused.
			return false;
		}


        //MultiPointSwitcher tries to attach the layer to all its branching layers listed in the ArrayList object
        @Override
        public void attachDataLayer(IMCSDataLayer layer) throws MCSException
	        {
	        // An MCSException from any sub-layer propagates at once, leaving the later sub-layers
	        // unattached.
	        synchronized (layers)
		        {
		        int nCount = layers.size();
		        for (int nLayer = 0; nLayer < nCount; ++ nLayer)
			        {
			        IMCSMultiPointLayer subLayer = (IMCSMultiPointLayer)layers.get(nLayer);
			        subLayer.attachDataLayer(layer);
			        }
		        }
	        }

        
        /*
         * creates the connection point on the active layer, switching to a layer that has a data layer if needed
         */
        @Override
        public synchronized IMCSDataLayer createConnectionPoint(IMCSConnectionAddress pAddressA, IMCSConnectionAddress pAddressB) throws MCSException
	        {
	        IMCSDataLayer dataLayer = null;
	        // Without an active layer, nothing is created and null is returned after logging; no
	        // exception is thrown.
	        if (activeLayer != null)
		        {
		        // Switches to the first sub-layer with a data layer; if none has one, the old
		        // active layer is kept and asked anyway.
		        if (activeLayer.getDataLayer() == null)
			        {
			        synchronized (layers)
				        {
				        int nCount = layers.size();
				        for (int nLayer = 0; nLayer < nCount; ++nLayer)
					        {
					        IMCSMultiPointLayer layer = (IMCSMultiPointLayer)layers.get(nLayer);
					        if (layer.getDataLayer() != null)
						        {
						        activeLayer = layer;
						        break;
						        }
					        }
				        }
			        }
		        // MCSException from the sub-layer propagates to the caller.
		        dataLayer = activeLayer.createConnectionPoint(pAddressA, pAddressB);
		        }
	        else {
                MCSLogger.logInfo(logTag, "createConnectionPoint: null active Multi Point layer");
            }
	        
	        return dataLayer;
	        }
        
        @Override
        public void receiveDatagram(int nProviderId, IMCSConnectionAddress address, byte[] buffer, int index)
	        {

	        }

        private static class ResolveAddressRequestedNotificationList extends NotificationList
        	{
	        /**
	         * Does not stop early: results false, true, false call all three listeners and give
	         * true.
	         */
	        public boolean dispatchResolveRequest(IResolveAddress pResolver, int nServiceId, String hint)
		        {
		        boolean bResult = false;
		        int nNotification = firstIndex();
		        IResolveAddressRequestedNotification notification;
		        while (null != (notification = (IResolveAddressRequestedNotification)get(nNotification)))
			        {
			        if (true == notification.onResolveAddressRequested(pResolver, nServiceId, hint))
				        {
				        bResult = true;
				        }
			        nNotification = nextIndex(nNotification);			        
			        }
		        return bResult;
		        }
        	}

        /**
         * Same dispatch rules as MCSMultiPointLayerBase's list, except the originating sub-layer
         * is passed through instead of the switcher.
         */
        private static class MultiPointLayerNotificationList extends NotificationList
        	{
	        public void dispatchLayerCreated(IMCSDataLayer pNewLayer, IMCSConnectionAddress pAddressA, IMCSConnectionAddress pAddressB)
		        {
		        int nNotification = firstIndex();
		        IMCSMultiPointLayerNotification notification;
		        while (null != (notification = (IMCSMultiPointLayerNotification)get(nNotification)))
			        {
				
			        notification.onLayerCreated(pNewLayer, pAddressA, pAddressB);
			        nNotification = nextIndex(nNotification);
			        }
		        }

	        public boolean dispatchDataReceived(IMCSMultiPointLayer pPointLayer, IMCSConnectionAddress pAddressA, IMCSConnectionAddress pAddressB, byte[] pData)
		        {
		        boolean bResult = false;
		        int nNotification = firstIndex();
		        IMCSMultiPointLayerNotification notification;
		        // Stops at the first listener returning true, so later ones never see the data.
		        while (false == bResult && null != (notification = (IMCSMultiPointLayerNotification)get(nNotification)))
			        {
			        bResult = notification.onDataReceived(pPointLayer, pAddressA, pAddressB, pData);
			        nNotification = nextIndex(nNotification);
			        }
		        return bResult;
		        }
        	}
        private static class ConnectionListenerNotificationList extends NotificationList
	        {
	        public IMCSConnectionAddress findAcceptingConnection(IMCSConnectionAddress pAddressA, int nConnCode, IConnectionReceiver pReceiver)
	        	{
	        	IMCSConnectionAddress result = null;
	        	int nNotification = firstIndex();
	        	IConnectionListenerNotification notification;
	        	// Ends at the first non-null address or when the list runs out, returning null in
	        	// that case.
	        	while (null == result && null != (notification = (IConnectionListenerNotification)get(nNotification)))
		        	{
		        	result = notification.acceptConnection(pAddressA, nConnCode, pReceiver);
		        	nNotification = nextIndex(nNotification);
		        	}
	        	return result;
	        	}

	        /**
	         * Every listener is told of the close; there is no early exit.
	         */
	        public void notifyConnectionClosed(IMCSConnectionAddress pAddressA)
		        {
		        int nNotification = firstIndex();
		        IConnectionListenerNotification notification;
		        while (null != (notification = (IConnectionListenerNotification)get(nNotification)))
			        {
			        notification.onConnectionClosed(pAddressA);
			        nNotification = nextIndex(nNotification);		        
			        }
		        }
	        }
 
    }//end of class
