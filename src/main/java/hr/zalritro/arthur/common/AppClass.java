/*
 * Prepares the native engine when the process starts and manages its whole lifetime as the
 * Application object. onCreate stores the singleton, reads the brand and title strings and calls
 * initNative, which resolves the app, doc, user and secondary storage directories and hands them
 * to Natives.init. start() first compares the package's last-update stamp with version.bin and
 * re-extracts bundled assets when they differ. It then calls Natives.start, records the result in
 * startResult (-1 until then) and can broadcast that result. The directory getters cache their
 * first answer, and asset extraction and the version file read cachedAppDir directly, so getAppDir
 * must already have run during onCreate.
 */
package hr.zalritro.arthur.common;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.navigation.NavigationApi;

import hr.zalritro.arthur.common.plugins.IServiceProvider;
import hr.zalritro.arthur.common.plugins.Plugins;
import hr.zalritro.arthur.common.services.NotificationService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;

public class AppClass extends Application {

    static {
        // Loads the Arthur native library once, when this class is initialised, so it is present
        // before onCreate runs.
        System.loadLibrary("Arthur");
    }

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    protected static AppClass instance = null;
    /**
     * Result of Natives.start; -1 until start runs, and isStarted treats any value of zero or more
     * as started.
     */
    private int startResult = -1;
    /**
     * Filled lazily by getUserDir and getDocDir, either from a string resource or from the app
     * directory.
     */
    private String cachedUserDir, cachedDocDir;
    /**
     * Filled by the first getAppDir call and always ending in a slash; writeVersionFile and
     * extractAssets read the field directly, so they depend on initNative having called getAppDir
     * from onCreate.
     */
    private String cachedAppDir = null;
    private String brand = "gm";
    private String title = "";
    private boolean ready;

    /**
     * Asset folders scanned by extractAssets; the empty name is the asset root, and each file
     * keeps the same relative folder under the app directory.
     */
    private static final String[] assetDirs = {"", "Maps", "Langs", "Voices"};

    private final IServiceProvider loggingService = new AppServiceProvider();

    /**
     * An exact name match wins first; a pattern with * or ? is then applied as a Java regular
     * expression over the whole name, so map.* matches map_europe.db, and a pattern that fails to
     * compile yields false instead of throwing.
     */
    private boolean matchesPattern(String assetName, String pattern) {
        // exact match on file name
        if (pattern.equals(assetName)) {
            return true;
        }
        if (!pattern.contains("*") && !pattern.contains("?")) {
            return false;
        }

        // wildcard patterns are matched as regular expressions
        try {
            return assetName.matches(pattern);
        } catch (PatternSyntaxException ignored) {
            return false;
        }
    }

    /**
     * @return the immutable flag for pending intents
     */
    public static int immutableFlag()
    {
        return PendingIntent.FLAG_IMMUTABLE;
    }
    
    /**
     * Version file stores the version stamp of the installed package.
     */
    private void writeVersionFile() {
        // Writes the current package stamp as one line into version.bin in the app directory,
        // where assetsChanged reads it on the next start; an IOException only prints a stack
        // trace, so the stamp may not be stored and extraction repeats next time.
        try (FileOutputStream dest = new FileOutputStream(cachedAppDir + "version.bin")) {
            BufferedWriter dw = new BufferedWriter(new OutputStreamWriter(dest));
            String stamp = getVersionStamp();
            dw.write(stamp);
            dw.newLine();
            dw.flush();
            dw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether the asset is one of the packaged files.
     * @param assetName asset file name
     * @return true if package list contains it in some form
     */
    private boolean isPackaged(String assetName) {
        // These two database names count as packaged whatever the pattern list says.
        if (assetName.equals("bundled_content.db") || assetName.equals("support.db"))
            return true;

        // The raw list from getPackageList is treated as strings, and the first matching pattern
        // decides.
        for (String pattern : (List<String>) getPackageList()) {
            if (matchesPattern(assetName, pattern)) {
                return true;
            }
        }
        return false;
    }

    public static void dispatchMethod(int instanceId, String methodName, JSONArray args) {
        handleMethod(instanceId, methodName, args);
    }

    private boolean isWritableDir(File dir) {
        // A directory counts as usable here only when a version.bin from an earlier extraction
        // exists and can be written; on a fresh install the file is absent, so getAppDir goes on
        // to try external storage.
        File version = new File(dir + "/version.bin");
        return version.exists() && version.canWrite();
    }
    /**
     * Check version stamps to decide if the files need to be extracted/overloaded.
     */
    private boolean assetsChanged() {
        // Returns true when version.bin is missing, cannot be read or holds a different first
        // line; for example a stored stamp of 5 against a current stamp of 7 triggers extraction.
        File vFile = new File(getAppDir() + "version.bin");
        if (vFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(vFile))) {
                String check = getVersionStamp();
                String readVersion = br.readLine();
                br.close();
                if (check.equals(readVersion)) {
                    // stored version is unchanged
                    return false;
                }
            } catch (Exception e) {
                // don't crash with wrong version
                Log.e("zalritro", "CheckInstallActivity.assetsChanged " + e.getMessage());
            }
        }
        return true;
    }

    private boolean testWritable(File dir) {
        if (dir == null)
            return false;
        if (!dir.exists()) {
            return false;
        }

        // Probes writability by writing a four-byte access.bin and deleting it; the result is
        // whether the deletion succeeded, and any write failure gives false.
        File f = new File(dir.getAbsolutePath() + "/access.bin");
        byte[] test = { 't', 'e', 's', 't' };
        try (FileOutputStream fout = new FileOutputStream(f)) {
            fout.write(test, 0, test.length);
            fout.close();
            boolean status = f.delete();
            return status;
        } catch (IOException e) {
            return false;
        }
    }

    private void checkDir(String name) {
        // Only logs a missing or read-only directory; startup continues either way.
        File dir = new File(name);
        if (!dir.exists()) {
            Log.e("zalritro", name + " does not exist!");
        } else if (!dir.canWrite()) {
            Log.e("zalritro", name + " is not writable!");
        }
    }

    /**
     * Streams the asset in 4096-byte chunks into f, replacing its content; failures are only
     * logged, so the caller cannot tell that a copy failed.
     */
    private static void copyAsset(AssetManager manager, String filename, File f) {
        int bytesRead;
        byte[] buf = new byte[4096];

        try (InputStream in = manager.open(filename);
             FileOutputStream fout = new FileOutputStream(f)) {

            while ((bytesRead = in.read(buf, 0, buf.length)) > 0) {
                fout.write(buf, 0, bytesRead);
            }

            fout.flush();
            fout.close();
            in.close();
        } catch (IOException e) {
            Log.e("zalritro", "asset copy failed");
        }
    }


    private void extractAssets() {
        AssetManager manager = getAssets();

        for (String dirname : assetDirs) {
            String[] assets;

            try {
                // list returns subfolder names as well as files, so the root pass can also see the
                // other asset folders as entries.
                assets = manager.list(dirname);
                if (assets == null)
                    continue;
            } catch (IOException e) {
                Log.e("zalritro", "AssetManager.list failed");
                continue;
            }
            for (String filename: assets) {
                // The target path mirrors the asset folder under cachedAppDir, which already ends
                // in a slash.
                File ff = new File(cachedAppDir + dirname + "/" + filename);
                if (filename.equals("Arthur.acp")) {
                    continue;
                }
                // Arthur.ini goes to the user directory and is copied only when absent, so an
                // existing copy there is never replaced.
                if (filename.equals("Arthur.ini")) {
                    ff = new File(getUserDir() + "/Arthur.ini");
                    if (ff.exists())
                        continue;
                    copyAsset(manager, filename, ff);
                    continue;
                }

                // Packaged files replace any earlier copy, and the folder is created first; the
                // asset path needs the folder prefix everywhere except the root.
                if (isPackaged(filename)) {
                    if (ff.exists()) {
                        if (!ff.delete()) {
                            Log.e("zalritro", "Cannot delete: " + filename);
                        }
                    }
                    ff.getParentFile().mkdirs();
                    copyAsset(manager, dirname.isEmpty() ? filename : dirname + "/" + filename, ff);
                } else if (ff.exists() && !ff.isDirectory()) {
                    Log.d("zalritro", "removing file " + filename + " because it is in package");
                    if (!ff.delete()) { // we can delete only files, not folders
                        Log.e("zalritro", "failed to remove file " + filename);
                    }
                }
            }
        }
    }

    /**
     * Reads the comma-separated list of packaged file names; entries may contain wildcards.
     *
     * @return list of packaged files
     */
    private List getPackageList() {
        // Splits the packagedFiles string resource on commas without trimming, so "a.db, b.db"
        // yields the entry " b.db" with a leading space; an empty string gives an empty list.
        String userFiles = getString(PrefKeys.packagedFiles);
        if (userFiles.isEmpty())
            return new ArrayList();
        return Arrays.asList(userFiles.split(","));
    }

    /**
     * Compute stamp that changes if version of own package changes.
     *
     * @return last update time of this package
     */
    private String getVersionStamp()
    {
        // Stays 0 if the package lookup fails, so the stamp is always a decimal string.
        long max = 0;
        try {
            PackageManager man = getPackageManager();
            String pkg = getPackageName();
            PackageInfo info = man.getPackageInfo(pkg, 0);
            max = info.lastUpdateTime;

        } catch (PackageManager.NameNotFoundException e) {
            // quite impossible to happen for self
        }
        return Long.toString(max);
    }

    /**
     * External storage can provide different folders, but we will use the first other location,
     * @return External storage path
     */
    private String findSdCardDir()
    {
        // Index 0 is the primary external files directory and is skipped, and null entries are
        // volumes that are not available; the result is "" when no other location qualifies.
        File[] extDirs = ContextCompat.getExternalFilesDirs(this, null);
        
        for (int i = 1; i < extDirs.length; ++i) {
            if (extDirs[i] == null) continue;
            String rootStr = extDirs[i].getAbsolutePath();
            if (!rootStr.equals(getAppDir()))
                return rootStr;
        }
        return "";
    }

    private void initNative()
    {
        String nativeLibraries         = this.getApplicationInfo().nativeLibraryDir;
        String appdir         = this.getAppDir();
        String docdir         = this.getDocDir();
        final String userdir  = this.getUserDir();
        String sdcarddir          = this.findSdCardDir();

        Log.d("zalritro","AppDir: " + appdir);
        checkDir(appdir);
        Log.d("zalritro","DocDir: " + docdir);
        checkDir(docdir);
        Log.d("zalritro","UserDir:" + userdir);
        checkDir(userdir);
        Log.d("zalritro","SDcard: " + sdcarddir);
        Log.d("zalritro","Native: " + nativeLibraries);

        // Natives.init receives every resolved directory plus the AssetManager, and Callback and
        // FrameScheduler are created only after it.
        Natives.init(appdir, docdir, userdir, sdcarddir, nativeLibraries, this.getAssets());

        Callback.create();
        FrameScheduler.getInstance(); // create frame scheduler
    }

    public static AppClass getInstance() {
        return instance;
    }

    /**
     * A null file name reports a failure; otherwise the name goes back to the caller as a
     * {"filename": ...} JSON object.
     */
    private static void sendSnapshotResult(int instanceId, String fileName) {
        if (fileName == null) {
            Plugins.getInstance().sendError(instanceId, "Snapshot creation failed");
        } else {
            Plugins.getInstance().sendResult(instanceId, DiagnosticLog.format("{\"filename\":\"%s\"}", fileName));
        }
    }

    /**
     * makeSnapshot reads the GPS Log profile string and passes args[0] as a flag that defaults to
     * false when absent, and the answer arrives later through sendSnapshotResult; any other method
     * name gets an Unknown method error.
     */
    private static void handleMethod(int instanceId, String methodName, JSONArray args) {
        if ("makeSnapshot".equals(methodName)) {
            String logName = Natives.getProfileString("GPS", "Log", "");
            DiagnosticLog.makeSnapshotAsync(logName, args.optBoolean(0, false),
                    fileName -> sendSnapshotResult(instanceId, fileName));
        } else {
            Plugins.getInstance().sendError(instanceId, "Unknown method " + methodName);
        }
    }

    public void sendToReceivers(Intent intent) {
        // The same intent object is made explicit for each resolved receiver in turn by rewriting
        // its component; when nothing resolves it is sent once as an implicit broadcast.
        List<ResolveInfo> resInfos = getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo resInfo : resInfos) {
            intent.setComponent(new ComponentName(resInfo.activityInfo.applicationInfo.packageName, resInfo.activityInfo.name));
            sendBroadcast(intent);
        }
        if (resInfos.size() == 0) {
            sendBroadcast(intent);
        }
    }


    public String getUserDir() {
        // Uses the userDir string resource when it is non-empty and the app directory otherwise;
        // the first answer is kept for the life of the process.
        if (cachedUserDir == null) {
            String alt = getString(PrefKeys.userDir);
            if (!alt.isEmpty())
                cachedUserDir = alt;
            else
                cachedUserDir = getAppDir();
        }
        return cachedUserDir;
    }

    public String getAppDir() {
        // Resolution order: the appDir resource; then the internal files directory when it already
        // holds a writable version.bin; then the external files directory when the probe write
        // succeeds; otherwise the internal directory assigned beforehand. A resource value is used
        // exactly as given, while the others get a trailing slash.
        if (cachedAppDir == null) {
            String alt = getString(PrefKeys.appDir);
            if (!alt.isEmpty()) {
                cachedAppDir = alt;
                return cachedAppDir;
            }
            File internal = getFilesDir();
            cachedAppDir = internal.getAbsolutePath() + "/";
            if (isWritableDir(internal)) {
                return cachedAppDir;
            }
            File var = getExternalFilesDir(null);
            if (testWritable(var)) {
                cachedAppDir = var.getAbsolutePath() + "/";
            }
        }
        return cachedAppDir;
    }

    public String getDocDir() {
        // Same scheme as getUserDir, using the docDir resource.
        if (cachedDocDir == null) {
            String alt = getString(PrefKeys.docDir);
            if (!alt.isEmpty()) {
                cachedDocDir = alt;
            }
            else
            {
                cachedDocDir = getAppDir();
            }
        }
        return cachedDocDir;
    }

    /**
     * Teardown reverses initNative: Natives.exit runs before Callback.destroy, and killing the
     * process comes last, so no code after this call runs.
     */
    public void shutdown() {
        Plugins.getInstance().exitApplication(this);
        stopService(new Intent(this, NotificationService.class));
        FrameScheduler.peekInstance().clearListeners();
        ScreenData.destroyAll();
        Natives.exit();
        Callback.destroy(); 

        // terminate
        int pid = Process.myPid();
        Process.killProcess(pid);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null when the package has no launcher intent or that intent has no component.
     */
    public String getLaunchClassName() {
        Intent intent = getLaunchIntent();
        if (intent != null && intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before initNative, so getInstance is already non-null while native setup runs.
        instance = this;
        CharSequence value = getText(PrefKeys.brand); // individual brand name value from resource string
        brand = value.toString();
        value = getText(PrefKeys.title); // title value
        title = value.toString();
        // The brand string also becomes the navigation scheme.
        NavigationApi.setScheme(brand);

        initNative();

        Plugins.getInstance().registerApplication(this);
    }

    /**
     * Create launch intent on demand.
     * @return launch intent for activity
     */
    public Intent getLaunchIntent()
    {
        return getPackageManager().getLaunchIntentForPackage(getPackageName());
    }

    public String getBrand() {
        return brand;
    }

    /**
     * True only for a non-empty title that differs from the brand; with brand gm, a title of gm or
     * an empty title gives false.
     */
    public boolean hasCustomTitle() {
        return title.length() > 0 && !title.equals(brand);
    }

    public boolean isStarted() {
        return startResult >= 0;
    }

    /**
     * Synchronized, so concurrent callers run one after another; each first polls every 100 ms,
     * with no timeout, until Plugins reports no unnamed device, and only then checks isStarted.
     */
    public synchronized boolean start() {
        while (Plugins.getInstance().hasUnnamedDevice()) {
            Log.d("zalritro", "waiting for device ID ...");
            SystemClock.sleep(100);
        }


        if (isStarted())
            return true;

        // Assets are extracted before Natives.start, and the version file is written only after
        // extraction, so an interrupted extraction is repeated on the next start.
        if (assetsChanged()) {
            extractAssets();
            writeVersionFile();
        }

        // Only zero leads to reading the trace log level; a negative result leaves isStarted
        // false, so a later call runs the whole start sequence again.
        startResult = Natives.start();
        if (startResult == 0) {
            DiagnosticLog.setLogLevel(Natives.getProfileInt("trace", "syslog_level", 1));
        }

        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // The init result broadcast is opt-in through the send_init_result manifest meta-data
            // flag.
            boolean sendResult = appInfo.metaData.getBoolean("send_init_result", false);

            if (sendResult) {
                Log.d("zalritro", "sending init_result");
                Intent intent = new Intent("hr.zalritro.arthur.init_result");
                intent.putExtra("result", startResult);
                sendToReceivers(intent);
                Log.d("zalritro", "init_result sent");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }


        // Notifies the native side when the device shuts down.
        ContextCompat.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Natives.onShutdown();
            }
        }, new IntentFilter(Intent.ACTION_SHUTDOWN), ContextCompat.RECEIVER_EXPORTED);

        // The logging provider is registered under "logging" whatever the start result was.
        Plugins.getInstance().registerProvider("logging", loggingService);
        return isStarted();
    }

    public boolean isRunning() {
        return App.getCurrentActivity() != null || ready;
    }
}
