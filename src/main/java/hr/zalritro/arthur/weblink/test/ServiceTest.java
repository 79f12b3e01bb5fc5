/*
 * Drives a navigation web service end to end for manual testing. The constructor looks up the
 * service by its fixed name, and the discovery callback stores the proxy it gets back. Two
 * main-looper delays then register for guidance notifications (after 100 ms) and send a
 * destination search (1000 ms after that). get and post share one request counter and only log
 * responses or errors. A service-status listener starts a new lookup when the service reappears
 * and calls destroy when it goes away, and each delayed step rechecks mServiceProxy, so it does
 * nothing once destroy has cleared it.
 */
package hr.zalritro.arthur.weblink.test;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrelio.wlappservices.ERequestMethod;
import com.solrelio.wlappservices.EServiceDiscoveryErrorCode;
import com.solrelio.wlappservices.EServiceErrorCode;
import com.solrelio.wlappservices.IServiceDiscoveryNotification;
import com.solrelio.wlappservices.IServiceNotificationHandler;
import com.solrelio.wlappservices.IServiceResponseNotification;
import com.solrelio.wlappservices.IServiceStatusNotification;
import com.solrelio.wlappservices.ServiceManager;
import com.solrelio.wlappservices.ServiceProxy;
import com.solrelio.wlappservices.ServiceRequest;
import com.solrelio.wlappservices.ServiceResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceTest
{
    /**
     * Request ID counter shared by get and post; it is pre-incremented, so the first request
     * carries ID 1.
     */
    private int mReqID;
    /**
     * Set only by the discovery callback in connect and cleared by destroy or a failed discovery;
     * get, post and registerNotifications dereference it, so they need a service to have been
     * found.
     */
    private ServiceProxy mServiceProxy;
    /**
     * The handler instances are kept so destroy can unregister the exact objects that were
     * registered.
     */
    private IServiceNotificationHandler mManInfoNotificaton;
    private IServiceNotificationHandler mGuidanceNotificaton;
    private final IServiceStatusNotification mStatusNotification;
    private static final String TAG="ServiceTest";

    public ServiceTest()
    {
        connect();
        ServiceManager serviceManager = ServiceManager.getInstance();


        // A registration of the named service while no proxy is held starts a new lookup; its
        // unregistration while a proxy is held tears everything down through destroy.
        mStatusNotification = new IServiceStatusNotification()
        {
            @Override
            public void onServiceRegistered(String serviceName,
                                            List<String> requiredBeforeMe)
            {
                if (mServiceProxy == null && serviceName.equals("hr.zalritro.geniusmaps.wlservice"))
                    connect();
            }

            @Override
            public void onServiceUnregistered(String serviceName)
            {
                if (mServiceProxy != null && serviceName.equals("hr.zalritro.geniusmaps.wlservice"))
                {
                    destroy();
                }
            }
        };
        serviceManager.registerForServiceStatusNotification(mStatusNotification);

    }

    /**
     * Starts a lookup of the service by name; the result arrives through the notification object
     * below, not as a return value.
     */
    private void connect()
    {
        ServiceManager serviceManager = ServiceManager.getInstance();
        IServiceDiscoveryNotification serviceLookupNotification = new IServiceDiscoveryNotification()
        {
            @Override
            public void onServiceDiscoveryCompleted(int serviceCount)
            {
            }

            @Override
            public void onServiceDiscoveryFailed(EServiceDiscoveryErrorCode errorCode)
            {
                // A failed lookup leaves no proxy, so the delayed steps and the reconnect check in
                // onServiceRegistered both see null.
                mServiceProxy = null;
            }

            @Override
            public boolean onServiceFound(ServiceProxy serviceProxy, int serviceCount)
            {
                if (serviceProxy == null)
                    return false;

                mServiceProxy = serviceProxy;
                // Registration is posted to the main looper 100 ms later instead of running here;
                // the null check inside skips it if destroy ran in between.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    if (mServiceProxy != null)
                        registerNotifications();
                }, 100);
                return false;
            }
        };

        serviceManager.findServiceByName("hr.zalritro.geniusmaps.wlservice", serviceLookupNotification);
    }

    /**
     * Registers one logging handler for "guidance/maneuverInfo" and one for "guidance", logging an
     * error for each one the proxy rejects, then schedules a test search one second later on the
     * main looper.
     */
    private void registerNotifications()
    {
        if(mServiceProxy.registerForNotification("guidance/maneuverInfo",mManInfoNotificaton= (String s, byte[] b) -> {
            Log.d(TAG,"guidance/maneuverInfo");
            if(s!=null)
                Log.d(TAG," s = " + s);
            if(b!=null)
                Log.d(TAG," b = " + new String(b));
        })==false)
            Log.e(TAG,"registerForNotification FAILED guidance/maneuverInfo");
        if(mServiceProxy.registerForNotification("guidance",mGuidanceNotificaton= (String s, byte[] b) -> {
            Log.d(TAG,"guidance");
            if(s!=null)
                Log.d(TAG," s = " + s);
            if(b!=null)
                Log.d(TAG," b = " + new String(b));
        })==false)
            Log.e(TAG,"registerForNotification FAILED guidance");
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs only if the proxy is still set, so a destroy within that second means the search is
        // never sent.
        handler.postDelayed(() -> {
            if (mServiceProxy != null)
                search("Example Street 1, Sample City");
        }, 1000);
}
    /**
     * Undoes connect and the constructor. Both notification handlers are unregistered when a proxy
     * exists, and the status listener is removed so a later service registration no longer
     * reconnects. The proxy is then cleared.
     */
    public void destroy()
    {
        if(mManInfoNotificaton!=null && mServiceProxy!=null)
            mServiceProxy.unregisterFromNotification("guidance/maneuverInfo",mManInfoNotificaton);
        if(mGuidanceNotificaton!=null && mServiceProxy!=null)
            mServiceProxy.unregisterFromNotification("guidance",mGuidanceNotificaton);
        if(mStatusNotification!=null)
            ServiceManager.getInstance().unRegisterForServiceStatusNotification(mStatusNotification);
        mServiceProxy = null;
    }

    /**
     * Sends a GET for the given resource path with a fresh request ID and only logs the outcome,
     * with the path captured for the log line; needs a non-null proxy.
     */
    void get(String resource)
    {
        final String resourcePath = resource;
        ServiceRequest serviceRequest = new ServiceRequest();
        serviceRequest.setRequestID(++mReqID);
        serviceRequest.setRequestMethod(ERequestMethod.GET);
        mServiceProxy.sendRequest(resource,
                                    serviceRequest,
                                    new IServiceResponseNotification()
                                    {
                                        @Override
                                        public void onRequestFailed(ServiceRequest request,
                                                                    EServiceErrorCode error,
                                                                    ServiceResponse response)
                                        {
                                            Log.e(TAG,resourcePath+" error: " + error);
                                        }

                                        @Override
                                        public void onResponseReceived(ServiceRequest request,
                                                                        ServiceResponse response)
                                        {
                                            Log.d(TAG,resourcePath);
                                            // The response body is decoded with the platform
                                            // default charset.
                                            Log.d(TAG, new String(response.getResponseBody()));
                                        }
                                    }
                                    );
    }
    public void getCurrentRoute()
    {
        get("guidance/currentRoute");
    }
    public void getManeuverInfo()
    {
        get("guidance/maneuverInfo");
    }

    public void getRoute()
    {
        get("route");
    }
    public void getTravelInfo()
    {
        get("guidance/travelInfo");
    }

    /**
     * Works like get but with POST and the JSON object's text as body bytes in the default
     * charset; args must not be null.
     */
    void post(String resource,JSONObject args)
    {
        final String resourcePath = resource;
        ServiceRequest serviceRequest = new ServiceRequest();
        serviceRequest.setRequestID(++mReqID);
        serviceRequest.setRequestMethod(ERequestMethod.POST);
        serviceRequest.setRequestBody(args.toString().getBytes());

        mServiceProxy.sendRequest(resource,
                serviceRequest,
                new IServiceResponseNotification()
                {
                    @Override
                    public void onRequestFailed(ServiceRequest request,
                                                EServiceErrorCode error,
                                                ServiceResponse response)
                    {
                        Log.e(TAG,resourcePath+" error: " + error);
                    }

                    @Override
                    public void onResponseReceived(ServiceRequest request,
                                                   ServiceResponse response)
                    {
                        Log.d(TAG,resourcePath);
                        Log.d(TAG, new String(response.getResponseBody()));
                    }
                }
        );
    }

    /**
     * URL-encodes the query and GETs destinations with it as the searchString parameter; for
     * example "a b, c" becomes "a+b%2C+c". If UTF-8 were unsupported, the empty catch would leave
     * the raw string in place.
     */
    public void search(String searchStr)
    {
        try {
            searchStr =
                    URLEncoder.encode(searchStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        get("destinations?searchString="+searchStr);
    }

    /**
     * POSTs to "route" a body of the form {"waypoints": [first, second]} built from two fixed
     * place strings; a JSONException is only printed.
     */
    public void startRoute()
    {
        try
        {
            JSONObject json = new JSONObject();
            JSONArray arr = new JSONArray();
            arr.put(0,"Example Street 1, Sample City");
            arr.put(1,"Ilica, Zagreb");
            json.put("waypoints",arr);
            post("route",json);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }
}
