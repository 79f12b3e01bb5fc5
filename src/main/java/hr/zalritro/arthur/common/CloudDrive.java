/*
 * Keeps files from the native side in the Google Drive app folder, keyed by file title, and
 * reports outcomes through Natives.setCloudStatus. login signs in silently or through the sign-in
 * screen; initDriveClient then builds the Drive clients, and initialSync finds the app folder and
 * starts a request-sync loop every 5 seconds. store uploads a local file as a new or existing
 * Drive file, load downloads one and registers a change listener for it, and remove deletes one
 * and then signs out. signOut stops the loop, drops every listener and clears the clients.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OnChangeListener;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;

public class CloudDrive {
    /**
     * Status codes passed to Natives.setCloudStatus; load also returns two of them to its caller.
     */
    private static final int UNDEFINED = -1;
    private static final int ACCOUNT_CONNECTED = 0;
    private static final int FILE_CHANGED_REMOTELY = 1;
    private static final int FILE_DOWNLOAD_FAILED = -5;
    private static final int FILE_ASYNC_DOWNLOAD = 5;

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Both Drive clients are non-null only between initDriveClient and signOut; connected() tests
     * the resource client alone.
     */
    DriveClient mDriveClient;
    DriveResourceClient mDriveResourceClient;

    /**
     * Parent folder for every query and new file; it stays null if initialSync could not find the
     * app folder.
     */
    DriveFolder mAppFolder;

    // Change listener token and last known modification date of a registered file
    static class Registration {
        final ListenerToken token;
        Date date;

        public Registration(ListenerToken token, Date date) {
            this.token = token;
            this.date = date;
        }
    }

    /**
     * Keyed by Drive file title. A key is present only once its change listener has been added,
     * and the entry holds the token needed to remove that listener.
     */
    Hashtable<String, Registration> mRegistrations = new Hashtable<>();

    final Handler mSyncHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs once per initDriveClient. startDriveSync is called whether or not the app folder was
     * found, so the sync loop starts either way.
     */
    final Runnable initialSync = () -> {
        if (mDriveResourceClient == null) {
            return;
        }

        Logger.info(CloudDrive.this, "initialSync started");

        mDriveResourceClient.getAppFolder()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Logger.info(CloudDrive.this, "initialSync found appFolder");
                        mAppFolder = task.getResult();
                    } else {
                        Logger.info(CloudDrive.this, "initialSync failed in finding appFolder");
                    }
                    startDriveSync();
                });
    };

    private OnChangeListener mChangeListener = new OnChangeListener() {
        @Override
        public void onChange(ChangeEvent event) {
            Logger.info(CloudDrive.this, "OnChangeListener: changed (" + event.toString() + ")");
            // Only content changes are handled. The title is looked up because the event carries
            // only a Drive id, and only keys in the registrations table are reported to native
            // code.
            if (event.hasContentChanged() && mDriveResourceClient != null) {
                // Files are stored with their key as title
                mDriveResourceClient.getMetadata(event.getDriveId().asDriveResource())
                        .addOnSuccessListener(metadata -> {
                            String key = metadata.getTitle();
                            if (mRegistrations.containsKey(key)) {
                                Logger.info(CloudDrive.this, String.format("OnChangeListener file changed (key = %s)", key));
                                Natives.setCloudStatus(FILE_CHANGED_REMOTELY, key);
                            }
                        });
            }
        }
    };

    final Runnable driveRequestSync = new Runnable() {
        @Override
        public void run() {
            // Once signOut clears the client, the loop ends here without posting itself again.
            if (mDriveClient == null) {
                return;
            }

            // A sync is requested only while some file is registered, but the loop keeps
            // rescheduling itself every 5000 ms either way.
            if (!mRegistrations.isEmpty()) {
                mDriveClient.requestSync();
            }
            mSyncHandler.postDelayed(this, 5 * 1000);
        }
    };

    private GoogleSignInClient buildGoogleSignInClient(Context context) {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE, Drive.SCOPE_APPFOLDER)
                        .build();

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, signInOptions);

        return googleSignInClient;
    }

    private boolean connected() {
        return null != mDriveResourceClient;
    }

    private void createFile(final String key, final String fileName) {
        // Taken before the upload starts, so the Drive metadata and the registration record the
        // same moment.
        final Date lastModifiedDate = new Date();

        getDriveResourceClient()
                .createContents()
                .continueWithTask(task -> {
                    DriveContents contents = task.getResult();

                    // Writes the local file into the new contents before the Drive file is
                    // created. An IOException here fails the task and reaches the failure
                    // listener.
                    uploadData(fileName, contents);

                    // The key becomes the title, which find later matches on; the file is pinned
                    // and stamped with the last-viewed date on every upload.
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(key)
                            .setLastViewedByMeDate(lastModifiedDate)
                            .setPinned(true)
                            .setMimeType("application/octet-stream")
                            .build();

                    return getDriveResourceClient().createFile(mAppFolder, changeSet, contents);
                })
                .addOnSuccessListener(driveFile -> {
                    Logger.info(this, "createFile: file uploaded");

                    mDriveResourceClient.getMetadata(driveFile)
                            .addOnSuccessListener(metadata -> {
                                // A new file is registered for changes with the same date used in
                                // its metadata.
                                registerForChanges(key, driveFile, lastModifiedDate);
                            });
                })
                .addOnFailureListener(e -> {
                    Logger.error(CloudDrive.this, "createFile: unable to create file", e);
                });
    }

    private void createOrUpdate(final String key, final String fileName) {
        find(key).addOnSuccessListener(buffer -> {
            // When several files share the title, only the first result is updated.
            if (buffer.getCount() > 0) {
                Metadata metadata = buffer.get(0);
                Logger.info(this, "createOrUpdate: file found -> updating");
                updateFile(key, metadata.getDriveId().asDriveFile(), fileName);
            } else {
                Logger.info(this, "createOrUpdate: file not found -> creating");
                createFile(key, fileName);
            }

            // Released only after the first entry's id has been handed on.
            buffer.release();
        });
    }

    private void downloadFile(final String key, Metadata metadata, final String localName) {
        DriveFile file = metadata.getDriveId().asDriveFile();

        final Task<DriveContents> openFileTask = getDriveResourceClient().openFile(file, DriveFile.MODE_READ_ONLY);

        openFileTask.continueWithTask(
                task -> {
                    DriveContents contents = openFileTask.getResult();

                    InputStream is = contents.getInputStream();
                    FileOutputStream fos = new FileOutputStream(new File(localName));
                    try {
                        int len;
                        byte[] buffer = new byte[10240];
                        // Copies in 10240-byte chunks until read returns -1 at end of stream, or
                        // 0. The output stream is closed even if a read or write throws, and any
                        // exception fails the chain into the failure listener.
                        while ((len = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    } finally {
                        fos.close();
                    }

                    // Nothing was changed, so the opened contents are discarded instead of
                    // committed.
                    return getDriveResourceClient().discardContents(contents);
                })
                .addOnSuccessListener(voidDummy -> {
                    Logger.info(CloudDrive.this, "downloadFile: file downloaded");
                    // Native code learns the outcome only here or in the failure listener, after
                    // load has already returned FILE_ASYNC_DOWNLOAD.
                    Natives.setCloudStatus(FILE_ASYNC_DOWNLOAD, key);
                })
                .addOnFailureListener(e -> {
                    Logger.error(CloudDrive.this, "downloadFile: unable to download file", e);
                    Natives.setCloudStatus(FILE_DOWNLOAD_FAILED, key);
                });
    }

    private Task<MetadataBuffer> find(final String key) {
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, key))
                .build();

        // Searches only the direct children of the app folder for an exact title match. Callers
        // add only success listeners, so a failed query ends with this log entry.
        return getDriveResourceClient().queryChildren(mAppFolder, query)
                .addOnFailureListener(e -> Logger.error(CloudDrive.this, String.format("find: failed (key = %s)", key), e));
    }

    private DriveResourceClient getDriveResourceClient() {
        return mDriveResourceClient;
    }

    private App getMainActivity() {
        Activity activity = AppClass.getInstance().getCurrentActivity();

        if (activity == null) {
            return null;
        }

        // The current activity must be an App; any other activity type makes this cast throw
        // ClassCastException.
        App app = (App) activity;
        return app;
    }

    private void initDriveClient(GoogleSignInAccount googleSignInAccount) {
        Logger.info(this, "initDriveClient");

        // Clients are built on the application context for the given account, and are replaced if
        // this runs again.
        mDriveClient = Drive.getDriveClient(AppClass.getInstance(), googleSignInAccount);
        mDriveResourceClient = Drive.getDriveResourceClient(AppClass.getInstance(), googleSignInAccount);

        // Runs right away on the calling thread; the app folder arrives later, in initialSync's
        // completion listener.
        initialSync.run();
    }

    private void registerForChanges(final String key, DriveFile driveFile, final Date lastModifiedDate) {
        // A repeat registration of a key only refreshes its date instead of adding another
        // listener.
        if (mRegistrations.containsKey(key)) {
            mRegistrations.get(key).date = lastModifiedDate;
            return;
        }

        mDriveResourceClient.addChangeListener(driveFile, mChangeListener)
                .addOnSuccessListener((listenerToken) -> {
                    // The entry is stored only after Drive confirms the listener, so a failed add
                    // leaves the key unregistered.
                    Registration registration = mRegistrations.put(key, new Registration(listenerToken, lastModifiedDate));
                });
    }

    /**
     * remove calls this for every outcome: a deletion, a failed delete and a missing file each log
     * and then sign out.
     */
    private void reportAndSignOut(Exception e) {
        if (null == e) {
            Logger.info(CloudDrive.this, "remove: file removed");
        } else {
            Logger.error(CloudDrive.this, "remove: file not removed", e);
        }

        signOut();
    }

    private void showLogin() {
        App a = getMainActivity();
        if (null == a) {
            return;
        }

        mGoogleSignInClient = buildGoogleSignInClient(a);

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result-code arguments are ignored. Success depends only on whether the returned
        // intent yields an account without ApiException; failure reports UNDEFINED with an empty
        // key.
        a.startForResult(signInIntent, (resultCode, resultCode1, data) -> {
            // Did we succeed
            Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount googleSignInAccount = getAccountTask.getResult(ApiException.class);
                initDriveClient(googleSignInAccount);
                Logger.info(this, "showLogin: succeeded");
            } catch (ApiException e) {
                Logger.error(CloudDrive.this, "showLogin: failed", e);
                Natives.setCloudStatus(UNDEFINED, "");
            }
        });
    }

    private void signIn(boolean interactive) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(AppClass.getInstance());

        // A cached account is tried silently first. Only if that fails and interactive is true
        // does the sign-in screen appear.
        if (account != null) {
            Logger.info(CloudDrive.this, "signIn: found last signed in account");
            mGoogleSignInClient = buildGoogleSignInClient(getMainActivity());
            mGoogleSignInClient.silentSignIn()
                    .addOnSuccessListener(googleSignInAccount -> {
                        Logger.info(CloudDrive.this, "signIn: silently signed in");
                        initDriveClient(account);
                    })
                    .addOnFailureListener(e -> {
                        if (interactive) {
                            Logger.info(CloudDrive.this, "signIn: couldn't silently sign in -> showing login popup");
                            showLogin();
                        } else {
                            Logger.error(CloudDrive.this, "signIn: silent sign in failed -> not logged in", e);
                            Natives.setCloudStatus(UNDEFINED, "");
                        }
                    });

            return;
        }

        // Without any cached account, a non-interactive login gives up and reports UNDEFINED with
        // an empty key.
        if (!interactive) {
            Logger.warn(CloudDrive.this, "signIn: silent sign in failed -> not logged in");
            Natives.setCloudStatus(UNDEFINED, "");
            return;
        }

        showLogin();
    }

    private void signOut() {
        Logger.info(this, "signOut");

        // Returns early unless both the resource client and the sign-in client exist, so a second
        // call does nothing.
        if (!connected() || null == mGoogleSignInClient) {
            return;
        }

        // Stop syncing with the drive service
        stopDriveSync();

        // Clean all registrations for registered file changes
        if (null != mDriveResourceClient) {
            // Each listener token is removed before the table is cleared, because the tokens are
            // the only handle on those listeners.
            for (Registration entry : mRegistrations.values()) {
                mDriveResourceClient.removeChangeListener(entry.token);
            }
            mRegistrations.clear();

            // Clean references to drive clients
            mDriveResourceClient = null;
            mDriveClient = null;

            // Clean appfolder references
            mAppFolder = null;
        }

        mGoogleSignInClient.signOut();
        mGoogleSignInClient = null;
    }

    final void startDriveSync() {
        Logger.info(this, "startDriveSync");

        driveRequestSync.run();
    }

    private void stopDriveSync() {
        Logger.info(this, "stopDriveSync");

        // Passing null removes every pending callback and message on this handler, which ends the
        // driveRequestSync loop.
        mSyncHandler.removeCallbacksAndMessages(null);
    }

    private void updateFile(final String key, DriveFile driveFile, final String fileName) {
        final Date lastModifiedDate = new Date();

        getDriveResourceClient()
                .openFile(driveFile, DriveFile.MODE_WRITE_ONLY)
                .continueWithTask(task -> {
                    DriveContents contents = task.getResult();

                    uploadData(fileName, contents);

                    // Remember the new modification date of a registered file
                    if (mRegistrations.containsKey(key)) {
                        Registration registration = mRegistrations.get(key);
                        registration.date = lastModifiedDate;
                    }

                    // No title is set, so the file keeps the key it was created with.
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setLastViewedByMeDate(lastModifiedDate)
                            .setPinned(true)
                            .build();

                    return getDriveResourceClient().commitContents(contents, changeSet);
                })
                .addOnSuccessListener(aVoid -> {
                    Logger.info(CloudDrive.this, "updateFile: file updated");
                })
                .addOnFailureListener(e -> {
                    Logger.error(CloudDrive.this, "updateFile: unable to update file", e);
                });
    }

    private void uploadData(String fileName, DriveContents contents) throws IOException {
        OutputStream os = contents.getOutputStream();
        // Opens the local path as given. A missing file throws FileNotFoundException, which fails
        // the enclosing Drive task.
        FileInputStream fis = new FileInputStream(new File(fileName));

        try {
            int len;
            byte[] buffer = new byte[10240];
            while ((len = fis.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
        } finally {
            fis.close();
        }
    }

    public int load(final String key, final String localName) {
        Logger.info(CloudDrive.this, String.format("load (key = %s, localName = %s)", key, localName));

        // Without a Drive client this returns ACCOUNT_CONNECTED (0) at once, and no status is
        // posted later.
        if (!connected()) {
            Logger.debug(CloudDrive.this, "load: not connected");
            return ACCOUNT_CONNECTED;
        }

        find(key).addOnSuccessListener(buffer -> {
            // A missing file is reported as FILE_DOWNLOAD_FAILED through the status callback, not
            // through the return value.
            if (0 == buffer.getCount()) {
                Logger.debug(CloudDrive.this, "load: file not found");
                Natives.setCloudStatus(FILE_DOWNLOAD_FAILED, key);
            } else {
                Logger.info(this, "load: file found -> downloading");
                Metadata metadata = buffer.get(0);

                // The download and the change registration start together; the registration keeps
                // the file's last-viewed date as its known date.
                downloadFile(key, metadata, localName);

                // Register and store the latest modification time
                registerForChanges(key, metadata.getDriveId().asDriveFile(), metadata.getLastViewedByMeDate());
            }

            buffer.release();
        });

        // Means the outcome arrives later, through setCloudStatus with this key.
        return FILE_ASYNC_DOWNLOAD;
    }

    public void login(boolean interactive) {
        Logger.info(CloudDrive.this, String.format("login (showUI = %s)", interactive));

        signIn(interactive);
    }

    public void remove(String key) {
        Logger.info(CloudDrive.this, String.format("remove (key = %s)", key));

        if (false == connected()) {
            Logger.debug(CloudDrive.this, "remove: not connected");
            return;
        }

        find(key).addOnSuccessListener(buffer -> {
            if (buffer.getCount() > 0) {
                Logger.info(CloudDrive.this, "remove: file found -> removing");

                Metadata metadata = buffer.get(0);
                // The listener is dropped before deletion, so the key is no longer reported as
                // changed.
                if (mRegistrations.containsKey(key)) {
                    mDriveResourceClient.removeChangeListener(mRegistrations.get(key).token);
                    mRegistrations.remove(key);
                }

                getDriveResourceClient().delete(metadata.getDriveId().asDriveResource())
                        .addOnSuccessListener(aVoid -> reportAndSignOut(null))
                        .addOnFailureListener(e -> reportAndSignOut(e));
            } else {
                Logger.debug(CloudDrive.this, "remove: file not found");
                // A missing file also ends in sign-out, logged as an error.
                reportAndSignOut(new Exception("file not found"));
            }

            buffer.release();
        });
    }

    public void store(final String key, final String fileName) {
        Logger.info(CloudDrive.this, String.format("store (key = %s, fName = %s)", key, fileName));

        if (false == connected()) {
            Logger.debug(CloudDrive.this, "store: not connected");
            return;
        }

        // Whether the key already exists is decided asynchronously. The outcome of the upload is
        // only logged, not returned or reported to native code.
        createOrUpdate(key, fileName);
    }
}
