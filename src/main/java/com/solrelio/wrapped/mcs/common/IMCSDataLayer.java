package com.solrelio.wrapped.mcs.common;

/**
 * The common interface for all data layers in MCS. It provides the functions for writing and reading binary data,
 * closing the connection etc.
 *
 */
public interface IMCSDataLayer
	{
		//Enum with writing modes used by the IMCSDataLayer
		public enum EWriteMode
		{
			/**
			 * Interlocked writes go straight to writeToLayer on the caller's thread, under the
			 * write lock.
			 */
			eInterlocked,
			/**
			 * Buffered writes are queued and written later by a separate writer thread.
			 */
			eBuffered
		}

		//low level function for writing binary data
		void 	writeData(byte[] buffer, int nSize);
		//low level function for reading binary data
		int  	readData(byte[] buffer, int nSize);
		//low level function for making sure all written data is committed to the underlying layer
		void 	flush();
		//low level function for closing the connection of the DataLayer
		void	closeConnection();
		//returns true if the connection is open
		boolean	isOpen();
		//function for adding IMCSDataLayerNotification listeners (for data and close events)
		void 	addNotification(IMCSDataLayerNotification notification);
		//function for adding IMCSConnectionClosedNotification listeners only for close events
		void 	addClosedNotification(IMCSConnectionClosedNotification notification);
		//function for removing IMCSDataLayerNotification listeners
		void 	removeNotification(IMCSDataLayerNotification notification);
		//function for removing IMCSConnectionClosedNotification listeners for close events
		void 	removeClosedNotification(IMCSConnectionClosedNotification notification);
	}
