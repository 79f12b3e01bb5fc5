/*
 * Syncs files between local paths and the Drive app-data folder through the Drive v3 REST API,
 * with Google Sign-In supplying a server auth code. create() loads the client id and secret, then
 * signIn() or login() obtains an account and initDriveClient keeps its auth code, which is all
 * connected() checks. store, load and remove queue their network work on one single-thread
 * executor, and each of those jobs first calls requestAccessToken to get a cached or freshly
 * exchanged bearer token. Sign-in and download outcomes reach native code through
 * Natives.setCloudStatus.
 */
package hr.zalritro.arthur.services.google;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.Natives;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import metadata.MetadataReader;

public class GoogleCloudDrive {
    /**
     * Status codes handed to Natives.setCloudStatus; load also returns FILE_ASYNC_DOWNLOAD
     * directly, and the download failure code is its negation.
     */
    private final static int UNDEFINED = -1;
    private final static int ACCOUNT_CONNECTED = 0;
    private final static int FILE_CHANGED_REMOTELY = 1;
    private final static int FILE_ASYNC_DOWNLOAD = 5;
    private final static int FILE_DOWNLOAD_FAILED = -5;

    private final static String CRLF = "\r\n";

    /**
     * Drive's app-data space name, used both as the spaces filter when listing and as the parent
     * in upload metadata, so lookups only see files this class uploads there.
     */
    private final static String APP_FOLDER_ID = "appDataFolder";

    /**
     * Both scopes are requested in buildGoogleSignInClient; the appdata scope is the one that
     * grants access to appDataFolder.
     */
    private final static String SCOPE_FILES = "https://www.googleapis.com/auth/drive.file";
    private final static String SCOPE_APPDATA = "https://www.googleapis.com/auth/drive.appdata";

    private final static String FILES_REST_URL = "https://www.googleapis.com/drive/v3/files";
    private final static String AUTH_REST_URL = "https://www.googleapis.com/oauth2/v4/token";

    private final static String AUTHORIZATION_PARAM = "Authorization";
    private final static String CONTENT_TYPE_PARAM = "Content-Type: ";
    private final static String BEARER_VAL = "Bearer ";
    private final static String MIME_TYPE = "application/octet-stream";

    /**
     * One worker thread runs the queued Drive jobs one after another in submission order, so a
     * store followed by a load of the same key reaches Drive in that order.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Static, written by create() and read by every instance when building the sign-in client and
     * the token request body.
     */
    private static String mDriveClientId;
    private static String mDriveClientSecret;

    /**
     * The one-time server auth code from sign-in; while it is non-null the instance counts as
     * connected.
     */
    private String mAuthCode;
    private String mAccessToken;
    private String mRefreshToken;

    /**
     * Deadline on the SystemClock.elapsedRealtime() scale in milliseconds; 0 together with a null
     * token forces a new token request.
     */
    private long mTokenExpired;

    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Asks for both Drive scopes and a server auth code issued for mDriveClientId, which
     * requestAccessToken later exchanges for tokens.
     */
    private GoogleSignInClient buildGoogleSignInClient(Context context) {
        return GoogleSignIn.getClient(context,
            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(SCOPE_FILES), new Scope(SCOPE_APPDATA))
                .requestServerAuthCode(mDriveClientId)
                .requestEmail()
                .build());
    }

    private GoogleCloudDrive() {
    }

    /**
     * True once a server auth code is held, even if no access token has been obtained yet.
     */
    private boolean connected() {
        return (mAuthCode != null);
    }

    /**
     * Returns null when Play services are missing or the id or secret is empty. Each call rewrites
     * the static credentials shared by all instances.
     */
    public static Object create() {
        if (!Helpers.hasGoogleServices(AppClass.getInstance())) {
            return null;
        }

        MetadataReader metadataReader = new MetadataReader();

        mDriveClientId = metadataReader.getString("drive_client_id");
        // An empty drive_client_id falls back to default_web_client_id before the emptiness check
        // below.
        if (mDriveClientId.length() == 0) {
            mDriveClientId = metadataReader.getString("default_web_client_id");
        }
        mDriveClientSecret = metadataReader.getString("drive_client_secret");

        if (mDriveClientId.isEmpty() || mDriveClientSecret.isEmpty()) {
            return null;
        }

        return new GoogleCloudDrive();
    }

    /**
     * Lists files named exactly key in appDataFolder, newest modification first, and returns the
     * first id or null when none match. Quotes and backslashes are escaped before URL encoding,
     * e.g. key a'b becomes name = 'a\'b'. It reads the mAccessToken field, so callers run
     * requestAccessToken first.
     */
    private String getLatestFileId(String key) throws IOException, JSONException {
        // Escape backslashes and single quotes so the key cannot break out of the Drive query literal
        String escapedKey = String.valueOf(key).replace("\\", "\\\\").replace("'", "\\'");
        String query = URLEncoder.encode("name = '" + escapedKey + "'", "UTF-8");
        // pageSize=2 limits the listing, newest first. Only the first match is used.
        String url = FILES_REST_URL + "?q=" + query + "&spaces=" + APP_FOLDER_ID + "&pageSize=2"
            + "&orderBy=" + URLEncoder.encode("modifiedTime desc", "UTF-8");

        HttpURLConnection conn = prepareConnection("GET", new URL(url), mAccessToken);
        int responseCode = conn.getResponseCode();

        // Accepts only 200 to 299, since HTTP_MULT_CHOICE is 300.
        if (responseCode < HttpURLConnection.HTTP_OK || responseCode > HttpURLConnection.HTTP_MULT_CHOICE - 1) {
            throw new IOException("getLatestFileId HTTP error: " + responseCode);
        }

        StringBuilder filesJson = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) {
                filesJson.append(line);
            }
        }
        conn.disconnect();

        JSONObject filesFeed = new JSONObject(filesJson.toString());
        JSONArray files = filesFeed.getJSONArray("files");

        return files.length() == 0 ? null : files.getJSONObject(0).getString("id");
    }

    // Will return the activity that extends App, or null.
    @Nullable
    private App getMainActivity() {
        Activity currentActivity = App.getCurrentActivity();
        return (currentActivity == null) ? null : (App) currentActivity;
    }

    /**
     * A new auth code invalidates the old refresh token, so it is cleared and the next
     * requestAccessToken does an authorization_code exchange. An account without an auth code
     * reports UNDEFINED.
     */
    private void initDriveClient(GoogleSignInAccount signInAccount) {
        DiagnosticLog.debug(this, "initDriveClient");
        mAuthCode = signInAccount.getServerAuthCode();
        mRefreshToken = null;
        if (mAuthCode != null) {
            Natives.setCloudStatus(ACCOUNT_CONNECTED, "");
        } else {
            Natives.setCloudStatus(UNDEFINED, "");
        }
    }

    /**
     * Sets a 5 second connect timeout, disables caching and adds the bearer header only for a
     * non-null token. Output is enabled only for POST, so any request that writes a body must use
     * POST.
     */
    private HttpURLConnection prepareConnection(String method,
                                                URL url,
                                                String authorizationToken) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);

        conn.setUseCaches(false);

        if (method.equals("POST")) {
            conn.setDoOutput(true);
        }
        conn.setDoInput(true);

        conn.setConnectTimeout(5000);

        if (authorizationToken != null) {
            conn.setRequestProperty(AUTHORIZATION_PARAM, BEARER_VAL + authorizationToken);
        }

        return conn;
    }

    /**
     * Streams the newest file named key into localName in 4 KB chunks, replacing any existing
     * content there.
     */
    private void readFileFromDrive(String key, String localName) throws IOException, JSONException {
        String accessToken = requestAccessToken();
        // Must follow requestAccessToken, because getLatestFileId uses the mAccessToken field it
        // refreshes.
        String fileId = getLatestFileId(key);

        String url = FILES_REST_URL + "/" + fileId + "?alt=media";
        HttpURLConnection conn = prepareConnection("GET", new URL(url), accessToken);

        try (InputStream is = conn.getInputStream();
             FileOutputStream outputStream = new FileOutputStream(new File(localName))) {

            int bytesRead;
            byte[] buffer = new byte[4096];
            while ((bytesRead = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        }
        conn.disconnect();
    }

    /**
     * Deletes only the newest file named key; older files with the same name stay. Any non-2xx
     * response becomes an IOException.
     */
    private void removeFile(String key) throws IOException, JSONException {
        String accessToken = requestAccessToken();
        String fileId = getLatestFileId(key);

        HttpURLConnection conn = prepareConnection("DELETE", new URL(FILES_REST_URL + "/" + fileId), accessToken);
        String responseMessage = conn.getResponseMessage();
        int responseCode = conn.getResponseCode();
        conn.disconnect();

        if (responseCode < HttpURLConnection.HTTP_OK || responseCode > HttpURLConnection.HTTP_MULT_CHOICE - 1) {
            throw new IOException("updateFile: unable to remove file: " + responseCode +" msg "+responseMessage);
        }
    }

    /**
     * A null exception means the delete succeeded; either way the account is signed out
     * afterwards.
     */
    private void reportAndSignOut(Exception e) {
        if (e == null) {
            DiagnosticLog.debug(this, "remove: file removed");
        } else {
            DiagnosticLog.info(this, "remove: file not removed", e);
        }
        signOut();
    }

    /**
     * Reuses the cached token until the deadline passes, otherwise posts a form to the token
     * endpoint: a refresh_token grant when a refresh token is known, else an authorization_code
     * grant with the stored auth code. A refresh token in the reply replaces the stored one.
     */
    private String requestAccessToken() throws IOException, JSONException {
        if ((mAccessToken != null) && (SystemClock.elapsedRealtime() < mTokenExpired)) {
            return mAccessToken;
        }

        // Cleared up front so a failed exchange leaves nothing cached and the next call tries
        // again.
        mTokenExpired = 0;
        mAccessToken = null;

        HttpURLConnection conn = prepareConnection("POST", new URL(AUTH_REST_URL), null);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        String tokenFormat = (mRefreshToken != null)
            ? "refresh_token=" + mRefreshToken + "&client_id=" + mDriveClientId
                + "&client_secret=" + mDriveClientSecret + "&grant_type=refresh_token"
            : "code=" + mAuthCode + "&client_id=" + mDriveClientId
                + "&client_secret=" + mDriveClientSecret + "&redirect_uri=&grant_type=authorization_code";
        byte[] content = tokenFormat.getBytes("UTF-8");

        try (OutputStream os = conn.getOutputStream()) {
            os.write(content);
        }

        int responseCode = conn.getResponseCode();

        if (HttpURLConnection.HTTP_OK > responseCode || responseCode > HttpURLConnection.HTTP_MULT_CHOICE - 1) {
            conn.disconnect();
            throw new IOException("requestAccessToken HTTP error:" + responseCode);
        }

        StringBuilder accessTokenJson = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) {
                accessTokenJson.append(line);
            }
        }

        JSONObject responseObj = new JSONObject(accessTokenJson.toString());
        mAccessToken = responseObj.getString("access_token");
        if (responseObj.has("refresh_token")) {
            mRefreshToken = responseObj.getString("refresh_token");
        }
        // expires_in is in seconds, e.g. 3600 at elapsedRealtime 10,000 gives a deadline of
        // 3,610,000 ms.
        mTokenExpired = SystemClock.elapsedRealtime() + 1000 * responseObj.getLong("expires_in");

        return mAccessToken;
    }

    /**
     * Shows the sign-in screen through the activity's result launcher; success goes through
     * initDriveClient and failure reports UNDEFINED. The new client is kept so signOut can act on
     * it.
     */
    private void showLogin(App activity) {
        DiagnosticLog.debug(this, "signIn: couldn't silently sign in -> showing login popup");
        mGoogleSignInClient = buildGoogleSignInClient(activity);
        activity.launchForResult(mGoogleSignInClient.getSignInIntent(), (requestCode, resultCode, data) -> {
            GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(signInAccount -> {
                    initDriveClient(signInAccount);
                    DiagnosticLog.debug(this, "showLogin: succeeded");
                })
                .addOnFailureListener(e -> {
                    DiagnosticLog.info(this, "showLogin: failed", e);
                    Natives.setCloudStatus(UNDEFINED, "");
                });
        });
    }

    /**
     * Does nothing unless connected and a sign-in client exists; only then are the Google session
     * and all token fields cleared.
     */
    private void signOut() {
        DiagnosticLog.debug(this, "signOut");
        if (!connected()) return;

        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
            mGoogleSignInClient = null;
            mAuthCode = null;
            mAccessToken = null;
            mRefreshToken = null;
            mTokenExpired = 0;
        }
    }

    /**
     * Posts a multipart/related body: a JSON metadata part naming the file key under
     * appDataFolder, then the raw file bytes, then the closing boundary. Each call creates a new
     * Drive file, and getLatestFileId picks the newest one, so later loads and removes see the
     * latest upload. Only HTTP 200 counts as success.
     */
    private void uploadFile(String key, String fName) throws IOException, JSONException {
        File fileContent = new File(fName);

        final String accessToken = requestAccessToken();
        String boundary = "pb" + System.currentTimeMillis();
        String uploadUrl = "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart";

        HttpURLConnection conn = prepareConnection("POST", new URL(uploadUrl), accessToken);
        conn.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US);
        String fileDesc = dateFormat.format(new Date());

        // JSONObject.quote escapes the key for JSON; String.valueOf turns a null key into the text
        // null.
        String fileMetadata = "{\"name\":" + JSONObject.quote(String.valueOf(key)) + ",\"mimeType\":\"application\\/octet-stream\",\"parents\":[\"" + APP_FOLDER_ID + "\"]}";

        String headerPart = "--" + boundary + CRLF
            + CONTENT_TYPE_PARAM + "application/json; charset=UTF-8" + CRLF
            + CRLF
            + fileMetadata + CRLF
            + CRLF
            + "--" + boundary + CRLF
            + CONTENT_TYPE_PARAM + MIME_TYPE + CRLF
            + CRLF;
        String footerPart = CRLF + "--" + boundary + "--";

        byte[] headerBytes = headerPart.getBytes("UTF-8");
        byte[] footerBytes = footerPart.getBytes("UTF-8");
        // Content-Length is fixed before streaming, e.g. a 200-byte header, 1000-byte file and
        // 20-byte footer give 1220, so the file must not change size while uploading.
        long totalBytes = headerBytes.length + fileContent.length() + footerBytes.length;

        conn.setRequestProperty("Content-Length", String.valueOf(totalBytes));

        try (OutputStream os = conn.getOutputStream();
             FileInputStream fileInputStream = new FileInputStream(fileContent)) {

            os.write(headerBytes);

            int bytesRead;
            byte[] buffer = new byte[4096];
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }

            os.write(footerBytes);
            os.flush();
        }

        String responseMessage = conn.getResponseMessage();
        int responseCode = conn.getResponseCode();

        conn.disconnect();

        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("updateFile: unable to update file: " + responseCode + " msg " + responseMessage);
        }
    }

    /**
     * Drops the auth code and tokens without signing out of Google, so connected() becomes false
     * and a later signIn can reuse the last account.
     */
    public final void disconnect() {
        mAuthCode = null;
        mAccessToken = null;
        mRefreshToken = null;
        mTokenExpired = 0;
    }

    /**
     * Returns 0 when not connected, otherwise FILE_ASYNC_DOWNLOAD at once; the real outcome
     * arrives later through setCloudStatus with the key, FILE_ASYNC_DOWNLOAD on success or
     * FILE_DOWNLOAD_FAILED on failure.
     */
    public int load(String key, String localName) {
        DiagnosticLog.debug(this, String.format("load (key = %s, localName = %s)", key, localName));
        if (!connected()) {
            DiagnosticLog.warn(this, "load: not connected");
            return 0;
        }

        Tasks.call(mExecutor, () -> {
            readFileFromDrive(key, localName);
            return true;
        }).addOnSuccessListener((ignore) -> {
            DiagnosticLog.debug(this, "downloadFile: file downloaded");
            Natives.setCloudStatus(FILE_ASYNC_DOWNLOAD, key);
        }).addOnFailureListener((e) -> {
            DiagnosticLog.info(this, "downloadFile: unable to download file", e);
            Natives.setCloudStatus(FILE_DOWNLOAD_FAILED, key);
        });

        return FILE_ASYNC_DOWNLOAD;
    }

    public void login(boolean showLogin) {
        DiagnosticLog.debug(this, String.format("login (showUI = %s)", showLogin));
        signIn(showLogin);
    }

    /**
     * After the delete finishes, successful or not, reportAndSignOut signs out, so further calls
     * need a new sign-in.
     */
    public void remove(String key) {
        DiagnosticLog.debug(this, String.format("remove (key = %s)", key));
        if (!connected()) {
            DiagnosticLog.warn(this, "remove: not connected");
            return;
        }

        Tasks.call(mExecutor, () -> {
            removeFile(key);
            return null;
        }).addOnSuccessListener((ignore) -> reportAndSignOut(null)).addOnFailureListener((e) -> reportAndSignOut(e));
    }

    /**
     * Needs a current App activity, otherwise reports UNDEFINED. Without a last signed-in account
     * it shows the login screen only if allowed; with one, silentSignIn fetches a fresh account
     * and auth code, and its failure falls back the same way.
     */
    public void signIn(boolean showLoginView) {
        App activity = getMainActivity();
        if (activity == null) {
            DiagnosticLog.info(this, "signIn: silent sign in failed -> no activity");
            Natives.setCloudStatus(UNDEFINED,"");
            return;
        }

        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(AppClass.getInstance());
        if (signInAccount == null) {
            if (showLoginView) {
                showLogin(activity);
            } else {
                DiagnosticLog.info(this, "signIn: silent sign in failed -> not logged in");
                Natives.setCloudStatus(UNDEFINED,"");
            }
            return;
        }

        DiagnosticLog.debug(this, "signIn: found last signed in account");
        mGoogleSignInClient = buildGoogleSignInClient(activity);
        mGoogleSignInClient.silentSignIn()
            .addOnSuccessListener(signInAccount2 -> {
                DiagnosticLog.debug(this, "signIn: silently signed in");
                initDriveClient(signInAccount2);
            }).addOnFailureListener(e -> {
            if (showLoginView) {
                showLogin(activity);
            } else {
                DiagnosticLog.info(this, "signIn: silent sign in failed -> not logged in", e);
                Natives.setCloudStatus(UNDEFINED,"");
            }
        });
    }

    /**
     * The upload runs in the background and its outcome is only logged; no cloud status is sent.
     */
    public void store(String key, String fName) {
        DiagnosticLog.debug(this, String.format("store (key = %s, fName = %s)", key, fName));
        if (!connected()) {
            DiagnosticLog.warn(this, "store: not connected");
            return;
        }

        Tasks.call(mExecutor, () -> {
            uploadFile(key, fName);
            return true;
        }).addOnSuccessListener((ignore) -> DiagnosticLog.debug(this, "updateFile: file updated"))
            .addOnFailureListener((e) -> DiagnosticLog.info(this, "updateFile: unable to update file", e));
    }
}
