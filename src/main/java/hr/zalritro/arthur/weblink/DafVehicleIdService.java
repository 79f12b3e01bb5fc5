/*
 * Gets the vehicle identification number over Weblink and answers "getVehicleId" requests with it.
 * onConnected clears the stored status and starts a "VIN" handler thread. Under mLock, that thread
 * finds the service by protocol and asks it for the VIN, with a bounded number of tries, then
 * publishes a VehicleIdStatus in a volatile field. postResult polls that field on the main looper
 * until it is set, then passes on either the VIN or an error text. Sending a VIN also starts a
 * destination check that repeats each second. onDisconnected drops queued lookups and quits the
 * thread's looper.
 */
package hr.zalritro.arthur.weblink;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.solrelio.wlappservices.ERequestMethod;
import com.solrelio.wlappservices.EServiceDiscoveryErrorCode;
import com.solrelio.wlappservices.EServiceErrorCode;
import com.solrelio.wlappservices.IServiceDiscoveryNotification;
import com.solrelio.wlappservices.IServiceResponseNotification;
import com.solrelio.wlappservices.ServiceManager;
import com.solrelio.wlappservices.ServiceProxy;
import com.solrelio.wlappservices.ServiceRequest;
import com.solrelio.wlappservices.ServiceResponse;

import hr.zalritro.arthur.common.plugins.Plugins;

import org.json.JSONArray;

public class DafVehicleIdService {
    private static final String TAG = "DAFVIN";
    private static final String DAF_PROTOCOL = "com.paccar.vehicle_data_protocol";
    private static final String DAF_METHOD = "/read_vin_data";
    private static final long CHECK_DESTINATION_PERIOD_MS = 1000;
    /**
     * Used in three ways: as the timeout for each discovery or request wait, as the shortest time
     * an attempt may take, and as the poll period in postResult.
     */
    private static final int DELAY_MS = 500;
    /**
     * Outer attempts at finding the service; a found proxy ends this loop.
     */
    private static final int NUM_RETRY = 10;
    /**
     * VIN requests made against one found proxy before giving up.
     */
    private static final int NUM_VIN_RETRY = 5;

    /**
     * Built only in weblinkConnectedLocked, which sets exactly one of vin and error; a non-null
     * vin means success.
     */
    static class VehicleIdStatus {
        public final String vin;
        public final String error;

        VehicleIdStatus(String vin, String error) {
            this.vin = vin;
            this.error = error;
        }
    }

    private Handler mConnectionHandler;
    /**
     * Written on the VIN thread and read on the main looper. null means no result for the current
     * connection yet.
     */
    private volatile VehicleIdStatus mVehicleIdStatus = null;
    private final Object mLock = new Object();


    /**
     * Each run checks for a stored destination and then posts itself again on a new main-looper
     * Handler, so once started it repeats every CHECK_DESTINATION_PERIOD_MS.
     */
    private final Runnable checkDestination = new Runnable() {

        @Override
        public void run() {
            SetDestinationActivity.checkDestination();
            new Handler(Looper.getMainLooper()).postDelayed(checkDestination, CHECK_DESTINATION_PERIOD_MS);
        }
    };

    DafVehicleIdService() {
        Plugins.j().v("weblink", (requestId, method, params) -> processRequest(requestId, method, params));
    }

    /**
     * params is ignored. Any other method name passes an "Unknown method" text with the request id
     * to Plugins.j().s, the same call postResult uses for error strings.
     */
    private void processRequest(int requestId, String method, JSONArray params) {
        if (method.equals("getVehicleId")) {
            postResult(requestId);
        } else {
            Plugins.j().s(requestId, "Unknown method " + method);
        }
    }

    /**
     * Pads an attempt to at least DELAY_MS counted from start. For example, an attempt that took
     * 120 ms sleeps 380 ms, and one of 500 ms or more does not sleep. start must come from
     * SystemClock.elapsedRealtime, like end.
     */
    private void maybeWait(long start) {
        long end = SystemClock.elapsedRealtime();
        long dt = end - start;
        if (dt < DELAY_MS) {
            long dt2 = DELAY_MS-dt;
            Log.e(TAG, "sleeping " + dt2 + " ms");
            try {
                // An interrupt ends the sleep early and is not raised again, so the attempt just
                // finishes sooner.
                Thread.sleep(dt2);
            } catch (InterruptedException e) {

            }
        }
    }

    private void postResult(int i) {
        VehicleIdStatus status;
        // The status is read without taking mLock, which the VIN thread holds for the whole
        // lookup. null is seen while a lookup is running or before onConnected has run. Polling
        // then repeats every DELAY_MS with no limit.
        status = this.mVehicleIdStatus;
        if (status == null) {
            // VIN lookup still running, try again later
            new Handler(Looper.getMainLooper()).postDelayed(() -> postResult(i), DELAY_MS);
            return;
        }
        if (status.vin != null) {
            Log.d(TAG, "- sending VIN");
            // Starts the repeating destination check 100 ms after the VIN goes out.
            Plugins.j().t(i, this.mVehicleIdStatus.vin);

            new Handler(Looper.getMainLooper()).postDelayed(checkDestination, 100);

        } else {
            Log.d(TAG, "- sending error");
            String s = this.mVehicleIdStatus.error;
            // Fallback text if the status carries neither a VIN nor an error.
            if (s == null) {
                s = "unknown error";
            }
            Plugins.j().s(i, s);
        }
    }

    /**
     * Sends one GET for DAF_METHOD and waits up to DELAY_MS. Returns null if no response object
     * arrived or the request failed, otherwise the body as a string.
     */
    private String requestWeblinkVin(ServiceProxy serviceProxy) throws InterruptedException {
        WLServiceNotification cbServiceResponse = new WLServiceNotification();
        ServiceRequest request = new ServiceRequest();
        request.setRequestMethod(ERequestMethod.GET);
        request.setRequestBody(null);

        // The monitor is taken before the request is sent. A callback on another thread then
        // blocks in its own synchronized block until wait releases the lock, so its notifyAll
        // cannot fire before the wait starts.
        synchronized (cbServiceResponse) {
            Log.i(TAG, "requesting vin");
            long start = SystemClock.elapsedRealtime();
            serviceProxy.sendRequest(DAF_METHOD, request, cbServiceResponse);
            // This returns on notify, on timeout or spuriously; only the stored fields decide the
            // outcome.
            cbServiceResponse.wait(DELAY_MS);

            if (cbServiceResponse.mResponse == null
                    || cbServiceResponse.mErrorCode != EServiceErrorCode.ErrorSuccess) {
               Log.i(TAG, "no response");
               // Pads the failed attempt to DELAY_MS, so back-to-back retries are at least 500 ms
               // apart.
               maybeWait(start);
               return null;
            }
            // The body is returned as is, with no trimming or format check.
            final String vin = new String(cbServiceResponse.mResponse.getResponseBody());
            Log.i(TAG, "response=" + vin);
            return vin;
        }
    }


    /**
     * Callers must hold mLock. Without a proxy, 10 attempts of about 500 ms each give roughly 5 s.
     * Once a proxy is found, up to 5 VIN requests follow and the outer loop stops whether or not a
     * VIN came back. For example, a proxy with 5 empty replies leaves vin null and lastError "",
     * and the status error becomes "timeout - lastError = ".
     */
    private void weblinkConnectedLocked() {

        WLServiceCallback cb = new WLServiceCallback();

        int maxTries = NUM_RETRY;
        String lastError = "";
        String vin = null;
        while (maxTries > 0) {
            maxTries--;
            try {
                synchronized (cb) {
                    Log.i(TAG, "requesting protocol maxTriesProxy=" + maxTries);
                    long start = SystemClock.elapsedRealtime();
                    ServiceManager.getInstance().findServiceByProtocol(DAF_PROTOCOL, cb, true);
                    // The same callback object is reused for every attempt. Its monitor is held,
                    // so discovery callbacks wait until this wait releases it.
                    cb.wait(DELAY_MS);
                    if (cb.mProxy == null) {
                        Log.e(TAG, "no proxy");
                        maybeWait(start);
                        continue;
                    }

                    int maxTriesVin = NUM_VIN_RETRY;
                    while (vin == null && maxTriesVin > 0) {
                        maxTriesVin--;
                        vin = requestWeblinkVin(cb.mProxy);
                        if (vin == null) {
                            Log.i(TAG, "retrying request VIN");
                        }
                    }
                }
            } catch (Exception  ex) {
                lastError = "Failed to get VIN from the IVI: " + ex.getMessage();
                Log.w(TAG, lastError);
                continue;
            }
            // Reached only after a proxy was found, whatever the VIN result.
            break;
        }

        // Publishing a non-null status here is what ends the polling in postResult.
        if (vin == null) {
            Log.e(TAG, "timeout");
            mVehicleIdStatus = new VehicleIdStatus(null, "timeout - lastError = " + lastError);
        } else {
            mVehicleIdStatus = new VehicleIdStatus(vin, null);
            Log.i(TAG, "setting new vin " + vin);
        }
    }


    void onConnected() {
        // Cleared first so that postResult waits for this connection's lookup and does not send an
        // earlier VIN.
        mVehicleIdStatus = null;

        // The lookup blocks for seconds in waits and sleeps, so it runs on its own looper thread
        // and not on the main one.
        HandlerThread t = new HandlerThread("VIN");
        t.start();

        mConnectionHandler  = new Handler(t.getLooper());
        mConnectionHandler.post(() -> {
            // mLock keeps lookups from overlapping if onConnected runs again before an earlier
            // lookup has finished.
            synchronized (mLock) {
                weblinkConnectedLocked();
            }
        });
    }


    void onDisconnected() {

        if (mConnectionHandler != null) {
           // This removes only lookups that have not started yet. A lookup already running
           // finishes and still sets mVehicleIdStatus.
           mConnectionHandler.removeCallbacksAndMessages(null);
           mConnectionHandler.getLooper().quitSafely();
           mConnectionHandler = null;
        }
    }

    /**
     * Every callback takes this object's monitor and calls notifyAll, which wakes the wait in
     * weblinkConnectedLocked. Only onServiceFound sets mProxy, and it returns false to the
     * library.
     */
    private static class  WLServiceCallback implements IServiceDiscoveryNotification {
        public ServiceProxy mProxy = null;
        @Override
        public void onServiceDiscoveryFailed(EServiceDiscoveryErrorCode eServiceDiscoveryErrorCode) {
            synchronized (this) {
                Log.i(TAG, "onServiceDiscoveryFailed code=" + eServiceDiscoveryErrorCode.name());
                this.notifyAll();
            }
        }

        @Override
        public boolean onServiceFound(ServiceProxy proxy, int serviceInterfaceVersion) {
            synchronized (this) {
                Log.i(TAG,"onServiceFound i=" + serviceInterfaceVersion);
                mProxy = proxy;
                this.notifyAll();
                return false;
            }
        }

        @Override
        public void onServiceDiscoveryCompleted(int i) {
            synchronized (this) {
                Log.i(TAG,"onServiceDiscoveryCompleted i=" + i);
                this.notifyAll();
            }
        }
    }

    /**
     * mErrorCode starts as ErrorSuccess, so a null mResponse is what shows that no reply arrived.
     * onRequestFailed may store a response, but its error code still makes requestWeblinkVin
     * reject it.
     */
    private static class WLServiceNotification implements IServiceResponseNotification {

        ServiceResponse mResponse = null;
        EServiceErrorCode mErrorCode = EServiceErrorCode.ErrorSuccess;

        @Override
        public void onRequestFailed(ServiceRequest serviceRequest, EServiceErrorCode eServiceErrorCode, ServiceResponse serviceResponse) {
            synchronized (this) {
                Log.i(TAG, "onRequestFailed code=" + eServiceErrorCode.name());
                mResponse = serviceResponse;
                mErrorCode = eServiceErrorCode;
                this.notifyAll();
            }
        }

        @Override
        public void onResponseReceived(ServiceRequest serviceRequest, ServiceResponse serviceResponse) {
            synchronized (this) {
                Log.i(TAG, "onResponseReceived");
                mResponse = serviceResponse;
                mErrorCode = EServiceErrorCode.ErrorSuccess;
                this.notifyAll();
            }
        }
    }
}
