package com.solrelio.wrapped.weblink.utils;

/**
 * Reports when each service interface starts, stops or fails.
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
    
    public void onServiceStarted(EServiceInterface eServiceType);
    public void onServiceStopped(EServiceInterface eServiceType);
    public void onServiceFailed(EServiceInterface eServiceType);
}
