package com.solrelio.wrapped.mcs.connectionmanager;

/** This enum contains possible results of connection operation */  
public enum EConnectionResult {
	/**
	 * These values reach status listeners via onConnectResult and scenarios via
	 * onDeviceConnectFailed.
	 */
	CR_Success,					///< connection was successfull
    CR_NotFound,				///< the device was not found
    CR_Fail,					///< generic connection fail	
    CR_ConnMethodNotAvailble,	///< requested connection method is not available
    CR_InvalidAddress,			///< device address is invalid
    CR_AlreadyConnected			///< the device is already connected	
};
