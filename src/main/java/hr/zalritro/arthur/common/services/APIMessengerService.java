/*
 * Bound service that passes Android Messenger messages between client apps and the navigation
 * engine. Every binder client gets the same Messenger, so all incoming messages reach one
 * ServiceHandler2. That handler registers and unregisters clients in the static client table,
 * queues API requests on FrameScheduler, and acquires or releases BackgroundExecutor holds keyed
 * by client id. Responses go back through sendRemoteResponse, which looks up the client by id and
 * sends to the reply Messenger stored at registration. A client must therefore register (what 3)
 * before any response can reach it; responses for unknown ids are logged and dropped.
 */
package hr.zalritro.arthur.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.inapp.BillingManager;

import app.navigation.GzipCompressor;
import app.navigation.NavigationApi;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import util.BackgroundExecutor;

public class APIMessengerService extends Service {
    /**
     * Registered clients, keyed by client id.
     */
    private static final Hashtable clients = new Hashtable();

    /**
     * Messenger published to clients; incoming messages go to ServiceHandler2.
     */
    final Messenger messenger = new Messenger(new ServiceHandler2(this));

    static Hashtable getClients() {
        return clients;
    }

    public static int getClientCount() {
        return clients.size();
    }

    /**
     * gmid carries the client id, and the cast to int keeps only its low 32 bits. gmaps is the
     * JSON response text; it may be reshaped or compressed before sending.
     */
    public static void sendRemoteResponse(long gmid, String gmaps) {

        if (getClientCount() == 0)
            return; // no connected clients

        final int clientId = (int) gmid;
        Client client = (Client) clients.get(clientId);
        if (client == null) {
            DiagnosticLog.info("sendRemoteResponse- unknown client");
            return;
        }

        // The check is a plain substring test on the raw text, so only payloads mentioning
        // "notification_type" are parsed. Clients registered with version 0 or 1 get them
        // reshaped. A missing "result", "data" or type key throws JSONException, and the response
        // is then dropped.
        final boolean transposeLegacyNotification = client.version < 2 && gmaps.contains("\"notification_type\"");
        if (transposeLegacyNotification) {
            try {
                JSONObject j = new JSONObject(gmaps);
                JSONObject result = j.getJSONObject("result");
                JSONObject data = result.getJSONObject("data");
                final long notificationType = result.getInt("notification_type");
                // legacy clients receive the notification type in the "gmid" field
                gmid = notificationType;

                // legacy clients get only the list of changes for a changes notification
                if (notificationType == 128 && data.has("changes"))
                    gmaps = data.getJSONArray("changes").toString();
                else
                    gmaps = data.toString();
            } catch (JSONException e) {
                DiagnosticLog.info("Sending notification to old client failed", e);
                return;
            }
        }

        final Messenger replyTo = client.replyMessenger;
        // The what code tells the client the message form: 2 marks a reshaped legacy notification,
        // 1 a normal response.
        final Message revma = Message.obtain(null /* handler */, transposeLegacyNotification ? 2 : 1);
        final Bundle data = new Bundle();

        // The limit counts characters, not bytes: 20480 chars, about 40 KB as UTF-16, which is why
        // the log doubles the length. A 15000-char payload goes as a plain string; a 25000-char
        // one is gzipped into "gmaps.compressed", or sent plain if gzip returns null.
        if (gmaps.length() < 10240 * 2) {
            data.putString("gmaps", gmaps);
        } else {
            final byte[] compressed = GzipCompressor.gzip(gmaps);
            if (compressed != null) {
                data.putByteArray("gmaps.compressed", compressed);
                DiagnosticLog.debug("sendRemoteResponse" + "-payload too big - compressing: original = " + gmaps.length() * 2 + " compressed = " + compressed.length);
            } else {
                DiagnosticLog.info("sendRemoteResponse" + " error during compression");
                data.putString("gmaps", gmaps); // fallback - send uncompressed
            }
        }

        // For a reshaped notification this holds the notification type, which replaced the client
        // id above; otherwise it is the client id.
        data.putLong("gmid", gmid);
        revma.setData(data);

        try {
            replyTo.send(revma);
        } catch (android.os.TransactionTooLargeException e) {
            DiagnosticLog.info("sendRemoteResponse- TRANSACTION IS TOO LARGE");
        } catch (android.os.DeadObjectException e) {
            // A dead client is cleaned up the same way as an explicit unregister (what 4): its
            // table entry and background hold are both released.
            DiagnosticLog.info("sendRemoteResponse- DeadObjectException - client is dead");
            APIMessengerService.getClients().remove(clientId);
            BackgroundExecutor.release(clientId);
        } catch (android.os.RemoteException e) {
            DiagnosticLog.info("sendRemoteResponse- unknown RemoteException");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        // Start the app only if it is not started yet.
        if (!AppClass.getInstance().isStarted()) {
            AppClass.getInstance().start();
            BillingManager.create();
            // no screen drives the frame loop: its background tick hands the requests to the engine
            FrameScheduler.getInstance().scheduleNextFrame(0);
        }
    }

    /**
     * Background holds are released for every registered client, but the static table itself is
     * not cleared.
     */
    @Override
    public void onDestroy() {
        // In case service is destroyed but clients are still around.
        for (Integer key : (Set<Integer>) clients.keySet())
            BackgroundExecutor.release(key);
    }

    /**
     * Handler of incoming messages from clients.
     */
    static class ServiceHandler2 extends Handler {

        /**
         * The service is held weakly; once it has been collected, incoming messages are logged and
         * ignored.
         */
        private final WeakReference serviceRef;

        ServiceHandler2(APIMessengerService owner) {
            serviceRef = new WeakReference(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            final APIMessengerService service = (APIMessengerService) serviceRef.get();
            if (service == null) {
                DiagnosticLog.info("APIMessengerService is gone");
                return;
            }

            DiagnosticLog.debug(service, "Handling API request");

            final Bundle data = msg.getData();
            // Every message carries the client id in the "gmid" long. If the key is absent,
            // Bundle.getLong yields 0.
            final int cli_id = (int) data.getLong("gmid");

            switch (msg.what) {
                case 0: /* API request */
                {
                    final String gmaps = data.getString("gmaps");

                    // The request is queued before the foreground decision, so it is processed in
                    // both branches. Without bring_to_foreground, a background hold is taken for
                    // the client; what 4, what 7 or a dead client releases it.
                    FrameScheduler.enqueue(cli_id, NavigationApi.baseUrl, gmaps);
                    final boolean bring_to_foreground = data.getBoolean("bring_to_foreground", false);
                    if (bring_to_foreground) {
                        final AppClass app = AppClass.getInstance();
                        if (app.isRunning())
                            break; // the app is running, we don't have to launch again

                        App.startMainActivity(service);
                    } else {
                        BackgroundExecutor.acquire(cli_id);
                    }
                }
                break;
                case 3: /* Register client */ {
                    // A missing version reads as 0, which makes the client legacy for
                    // notifications. Registering an id again replaces its earlier entry, including
                    // the reply Messenger.
                    final int version = data.getInt("version");
                    getClients().put(cli_id, new Client(version, msg.replyTo));
                }
                break;
                case 4: /* Unregister client */
                    getClients().remove(cli_id);
                    BackgroundExecutor.release(cli_id);
                    break;
                case 5:
                    // The hibernate flag is read from the "gmaps" key. Pending requests are
                    // cleared before the flag is passed on.
                    final boolean hibernate = data.getBoolean("gmaps", false);
                    FrameScheduler.clearRequests();
                    Natives.hibernate(hibernate);
                    break;
                case 6:
                    // What 6 and 7 take or drop the background hold without sending a request.
                    BackgroundExecutor.acquire(cli_id);
                    break;
                case 7:
                    BackgroundExecutor.release(cli_id);
                    break;
            }
        }
    }

    /**
     * Registration record: version decides whether notifications are reshaped (below 2), and
     * replyMessenger is where every response to this client is sent.
     */
    private static class Client {
        final int version;
        final Messenger replyMessenger;

        private Client(int version, Messenger replyMessenger) {
            this.version = version;
            this.replyMessenger = replyMessenger;
        }
    }
}
