/*
 * Connects to the hr.zalritro.geniusmaps.wlservice service, subscribes to two notification paths
 * and sends sample GET and POST requests, logging each answer. The constructor calls connect() and
 * hands ServiceManager.b().d a status callback. That callback reconnects when the service is
 * reported registered and no proxy is held, and calls destroy() when it is reported unregistered.
 * mServiceProxy is the shared state: the discovery callback sets it, destroy() and a failed
 * discovery clear it, and every delayed task checks it before acting. Once a proxy arrives the
 * order is fixed: registerNotifications() runs 100 ms later, then a sample search() one second
 * after that.
 */
package hr.zalritro.arthur.wlcommon.test;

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

/**
 * Test client for the "hr.zalritro.geniusmaps.wlservice" service. Every request and notification only
 * writes its result to the log.
 */
public class ServiceTest {
    private static final String TAG = "ServiceTest";
    /**
     * Set only by the discovery callback; get() and post() dereference it without a check, so they
     * need a connected instance.
     */
    private ServiceProxy mServiceProxy;
    private final IServiceStatusNotification mStatusNotification;
    private IServiceNotificationHandler mManInfoNotificaton;   // provider registers this via registerForNotification() to get notification from service on weblink / guidance/maneuverInfo changes
    private IServiceNotificationHandler mGuidanceNotificaton;   // provider registers this via registerForNotification() to get notification from service on weblink / guidance changes
    /**
     * Pre-incremented by get() and post(), so the first request carries ID 1 and IDs keep rising
     * across both methods; destroy() does not reset it.
     */
    private int mReqID;

    public ServiceTest() {
        // provider opens service discovery
        connect();
        ServiceManager manager = ServiceManager.b();
        // provider registers for service status notification
        mStatusNotification = new IServiceStatusNotification() {
            @Override
            public void onServiceRegistered(String s, List<String> list) {
                // Acts only for this service name and only while no proxy is held, so a repeated
                // registration event while connected starts no second connect().
                if (mServiceProxy == null && s.equals("hr.zalritro.geniusmaps.wlservice")) {
                    connect();
                }
            }
            @Override
            public void onServiceUnregistered(String s) {
                if (mServiceProxy != null && s.equals("hr.zalritro.geniusmaps.wlservice")) {
                    destroy();
                }
            }
        };
        manager.d(mStatusNotification);
    }


    private void connect() {
        ServiceManager.b().a("hr.zalritro.geniusmaps.wlservice", new IServiceDiscoveryNotification() {
            @Override
            public void onServiceDiscoveryCompleted(int i) {
            }

            @Override
            public void onServiceDiscoveryFailed(EServiceDiscoveryErrorCode eServiceDiscoveryErrorCode) {
                // Clearing the proxy makes any delayed task left by an earlier found proxy skip
                // its work.
                mServiceProxy = null;
            }

            @Override
            public boolean onServiceFound(ServiceProxy serviceProxy, int i) {
                if (serviceProxy == null) return false;
                mServiceProxy = serviceProxy;
                // Registration waits 100 ms on the main looper instead of running inside this
                // callback, and is skipped if destroy() has cleared the proxy by then.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (mServiceProxy != null) registerNotifications();
                }, 100);
                return false;
            }
        });
    }

    /**
     * Each handler is assigned to its field before mServiceProxy.d runs, so it is kept even when d
     * returns false and only the error is logged; destroy() then still passes it to
     * mServiceProxy.f. Both handlers decode the byte argument with the platform default charset
     * and skip null arguments.
     */
    private void registerNotifications() {
        if (!mServiceProxy.d("guidance/maneuverInfo",
                mManInfoNotificaton = (s, b) -> {
            Log.d(TAG, "guidance/maneuverInfo");
            if (s != null) {
                Log.d(TAG, " s = " + s);
            }
            if (b != null) {
                Log.d(TAG, " b = " + new String(b));
            }
        })) {
            Log.e(TAG, "registerForNotification FAILED guidance/maneuverInfo");
        }


        if (!mServiceProxy.d("guidance",
                mGuidanceNotificaton = (s, b) -> {
                    Log.d(TAG, "guidance");
                    if (s != null) {
                        Log.d(TAG, " s = " + s);
                    }
                    if (b != null) {
                        Log.d(TAG, " b = " + new String(b));
                    }
                })) {
            Log.e(TAG, "registerForNotification FAILED guidance");
        }

        // Once both registrations are attempted, a sample search runs one second later unless
        // destroy() has run.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (mServiceProxy != null) search("Example Street 1, Sampletown");
        }, 1000);

    }




    /**
     * The handler fields go to mServiceProxy.f before the proxy is cleared, because those calls
     * dereference it. Afterwards the delayed tasks from connect() and registerNotifications() find
     * a null proxy and do nothing. mStatusNotification stays assigned, so a second destroy()
     * passes it to ServiceManager.b().f again.
     */
    public void destroy() {
        if (mManInfoNotificaton != null) {
            mServiceProxy.f("guidance/maneuverInfo",
                    mManInfoNotificaton);
        }

        if (mGuidanceNotificaton != null) {
            mServiceProxy.f("guidance",
                    mGuidanceNotificaton);
        }

        if (mStatusNotification != null)
            ServiceManager.b().f(mStatusNotification);
        mManInfoNotificaton = null;
        mGuidanceNotificaton = null;
        mServiceProxy = null;
    }

    /**
     * Builds a GET request with a fresh ID and passes it with resourcePath to mServiceProxy.e. The
     * callback captures resourcePath so each log line names its path, and it decodes
     * serviceResponse.b() in the platform default charset.
     */
    void get(String resourcePath) {
        ServiceRequest req = new ServiceRequest();
        req.g(++mReqID);
        req.h(ERequestMethod.GET);
        mServiceProxy.e(resourcePath, req, new IServiceResponseNotification(){
            @Override
            public void onRequestFailed(ServiceRequest req, EServiceErrorCode eServiceErrorCode, ServiceResponse serviceResponse) {
               Log.e(TAG, resourcePath + " error: " + eServiceErrorCode);
            }

            @Override
            public void onResponseReceived(ServiceRequest req, ServiceResponse serviceResponse)
            {
                    Log.d(TAG, resourcePath);
                    Log.d(TAG, new String(serviceResponse.b()));
            }
        });

    }
    public void getCurrentRoute(){
        get("guidance/currentRoute");
    }
    public void getManeuverInfo(){
        get("guidance/maneuverInfo");
    }
    public void getRoute(){
        get("route");
    }
    public void getTravelInfo(){
        get("guidance/travelInfo");
    }


    /**
     * Same flow as get(), but with POST, and with the bytes of jsonbody.toString(), in the
     * platform default charset, handed to req.f.
     */
    void post(String resourcePath, JSONObject jsonbody) {
        ServiceRequest req = new ServiceRequest();

        req.g(++mReqID);
        req.h(ERequestMethod.POST);
        req.f(jsonbody.toString().getBytes());
        mServiceProxy.e(resourcePath, req, new IServiceResponseNotification() {
            @Override
            public void onRequestFailed(ServiceRequest req, EServiceErrorCode eServiceErrorCode, ServiceResponse serviceResponse) {
                Log.e(TAG, resourcePath + " error: " + eServiceErrorCode);
            }

            @Override
            public void onResponseReceived(ServiceRequest req, ServiceResponse serviceResponse) {
                Log.d(TAG, resourcePath);
                Log.d(TAG, new String(serviceResponse.b()));
            }
        });
    }
    /**
     * Encoding keeps the query as one parameter value: "Example Street 1, Sampletown" becomes
     * "Example+Street+1%2C+Sampletown". If UTF-8 were reported unsupported, the raw text is sent.
     */
    public void search(String query) {
        String loc = query;
        try {
            loc = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        get("destinations?searchString=" + loc);
    }
    /**
     * Posts {"waypoints": [...]} to route with the two fixed entries at indexes 0 and 1; on a
     * JSONException only the stack trace is printed and nothing is sent.
     */
    public void startRoute(){
        try {
            JSONObject body = new JSONObject();
            JSONArray wpArr = new JSONArray();
            wpArr.put(0, "Example Street 1, Sampletown");
            wpArr.put(1, "Ilica, Zagreb");
            body.put("waypoints", wpArr);
            post("route", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
