/*
 * Service callbacks tagged with an EServiceInterface value: implementers must handle connect and
 * disconnect, while bind failure, update and the ready signal default to doing nothing, so
 * implementers override only the ones they need.
 */
package com.solrelio.wrapped.weblink.utils;

/**
 * Reports when each service interface is connected, disconnected or fails to bind.
 */
public interface IServiceHandlerNotification
{
    enum EServiceInterface
    {
        SERVICE_PUBLIC,
        VIRTUAL_CONNECTION_HANDLER,
        VEHICLE_DATA_RECEIVER,
        VEHICLE_INFO,
        DISPLAY_NOTIFICATION_MANAGER,
        APPS_SERVICE_MANAGER,
        APP_DISPATCHER_SERVICE,
        SPEECH_RECOGNITION,
        AUDIO_MANAGER,
        DRIVER_DISTRACTION        
    }
    
    public void onServiceConnected(EServiceInterface eServiceType);
    public void onServiceDisconnected(EServiceInterface eServiceType);
    public default void onServiceBindFailed(EServiceInterface eServiceType) {}
    public default void onServiceUpdated(EServiceInterface eServiceType) {}
    public default void onWLServiceReady(EServiceInterface eServiceType) {}
}
