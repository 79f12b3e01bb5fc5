package com.solrelio.wrapped.mcs.common;

/**
 * createConnectionPoint may return null. MCSMultiPointSwitcher does so when it has no active
 * layer.
 */
public interface IMCSMultiPointLayer
	{
		//function for adding IMCSMultiPointLayerNotification
        void addNotification(IMCSMultiPointLayerNotification notification);
        //function for removing IMCSMultiPointLayerNotification
        void removeNotification(IMCSMultiPointLayerNotification notification);
        //returns the current data layer
        IMCSDataLayer getDataLayer();
        //attaches data layer to the calling MultiPoint layer
		void attachDataLayer(IMCSDataLayer layer) throws MCSException;

		//creates new connection point (that is IMCSDataLayer) between address A and address B on the layer
        IMCSDataLayer createConnectionPoint(IMCSConnectionAddress addressA, IMCSConnectionAddress addressB) throws MCSException;
	}
