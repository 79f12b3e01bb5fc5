/*
 * Connects the app's engine layer to Android services through a single Callback object, which
 * registers itself with Natives.initWrapper when built and unregisters in destroy. Its public
 * methods answer requests for device identifiers, open or check URL-style commands, request and
 * check permissions, drive PCM audio and tone players, forward analytics and car-link queries, and
 * adjust system UI. Permission results and activity results come back asynchronously as URI
 * strings queued with FrameScheduler.enqueue. Device identity is worked out once and cached across
 * mCachedZeroID, mDeviceID, mGoogleIDHash and mActiveId, and getDeviceID combines them. create
 * must run before instance returns a usable object.
 */
package hr.zalritro.arthur.common;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import util.Base64Util;
import util.ResourceCleaner;
import util.AudioUtils;
import app.location.FusedGpsReceiver;
import rating.AppRate;

import hr.zalritro.arthur.common.analytics.AppAnalyticsCreator;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.inapp.BillingManager;
import hr.zalritro.arthur.common.plugins.Plugins;
import hr.zalritro.arthur.common.utils.EventBus;
import hr.zalritro.arthur.common.utils.PermissionHelper;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Callback {
    /**
     * Command prefixes and exact strings recognised by canOpenUrl and openUrl before any URL is
     * treated as an Android intent or a plain view URL.
     */
    private static final String BROADCAST_SCHEME = "broadcast://";
    private static final String PLATFORM_ASK_SCHEME = "platform-ask://";
    private static final String PLATFORM_CHECK_SCHEME = "platform-check://";
    private static final String CAR_HOME_SCREEN = "car_home_screen";
    private static final String OPEN_LOC_SETTINGS_HOST = "open.loc_settings";
    private static final String OPEN_APP_SETTINGS_HOST = "open.app_settings";
    private static final String CHECK_LOC_SERVICES_HOST = "check.loc_services";
    private static final String QUICK_APP_RATE = "zalritro-quick-app-rate://";

    /**
     * Process-wide singleton; it stays null until create runs and again after destroy, so callers
     * of instance must allow for null.
     */
    @SuppressLint("StaticFieldLeak")
    private static Callback mInstance = null;

    /**
     * Idempotent: a second call keeps the existing object, so native registration and device-id
     * lookup happen only once per lifetime.
     */
    public static void create() {
        if (mInstance != null)
            return;

        mInstance = new Callback();
    }

    /**
     * clear runs before the reference is dropped so that the TTS engine, native wrapper and tone
     * player are released while they can still be reached.
     */
    public static void destroy() {
        if (mInstance != null) {
            mInstance.clear();
            mInstance = null;
        }
    }

    public static Callback instance() {
        return mInstance;
    }

    private PcmPlayer mTonePlayer = null;
    private String mDeviceID = "";
    private String mGoogleID = "";
    private String mNetworkOperator = "";
    private String mGoogleIDHash = "";
    /**
     * Records which id source produced the current zero id and whether an account hash should be
     * appended; getZeroID overwrites it, and the constructor reads it to decide whether to fetch
     * the account.
     */
    DeviceIdSource mActiveId = new DeviceIdSource("none", false);

    private final PermissionHelper.PermissionCallback mDefaultPermissionCallback = (permissions, grants) -> {
        for (int i = 0; i < permissions.length; ++i) {
            StringBuilder b = new StringBuilder();
            b.append(PLATFORM_ASK_SCHEME);
            b.append(permissions[i]);

            boolean isAllowed = grants[i] == PackageManager.PERMISSION_GRANTED;

            if (isAllowed)
                b.append("?granted");
            else
                b.append("?denied");

            // When fine location has just been granted, the frame scheduler is started before the
            // result is queued, so the queued URI has a running scheduler to deliver it.
            boolean hasFineLocationPermission = isAllowed && permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasFineLocationPermission) {
                FrameScheduler.peekInstance().ensureRunning();
            }

            FrameScheduler.enqueue(0, b.toString(), null);
        }
    };

    /**
     * Field initializers run before this body, so mCachedZeroID = getZeroID() has already set
     * mActiveId when useGoogle is checked here.
     */
    private Callback() {
        if (mActiveId.useGoogle)
            obtainGoogleAccount();
        Natives.initWrapper(this);
    }

    private void clear() {
        ArthurTTS.killEngine(theApp());
        Natives.clearWrapper();
        if (mTonePlayer != null)
            mTonePlayer.release();
        ResourceCleaner.cleanup();
    }

    /**
     * Initialized in declaration order before the constructor body; getZeroID below runs at
     * construction time and may already touch Wi-Fi, telephony and settings.
     */
    private final AudioManager mAudioManager
            = (AudioManager) theApp().getSystemService(Context.AUDIO_SERVICE);
    private String mCachedZeroID = getZeroID();

    /**
     * Reads a colon-separated list from a string resource; a leading '-' turns off the account
     * suffix and a leading '+' or no sign keeps it, e.g. "guid:-mac:+imei" gives guid(true),
     * mac(false), imei(true). Each segment must be non-empty because its first character is read.
     */
    private List<DeviceIdSource> parseDeviceOrder() {
        Context ctx = theApp();
        ArrayList<DeviceIdSource> deviceOrder = new ArrayList<>();
        String string = ctx.getString(PrefKeys.deviceIdOrder);
        for (String pref : string.split(":")) {
            if (pref.charAt(0) == '-')
                deviceOrder.add(new DeviceIdSource(pref.substring(1), false));
            else if (pref.charAt(0) == '+')
                deviceOrder.add(new DeviceIdSource(pref.substring(1), true));
            else
                deviceOrder.add(new DeviceIdSource(pref, true));
        }
        return deviceOrder;
    }

    /**
     * Reads a system property through reflection on android.os.SystemProperties; any lookup or
     * invocation failure leaves the result as the empty string.
     */
    @SuppressLint("PrivateApi")
    private String getSystemProperty(String key) {
        String value = "";
        try {
            Class props = Class.forName("android.os.SystemProperties");
            value = (String) props.getMethod("get", String.class).invoke(props, key);
        } catch (Exception e) {
            // property not readable, fall back to an empty value
        }
        return value;
    }

    /**
     * Returns the per-device ANDROID_ID from secure settings; getIMEI also falls back to this when
     * legacy permissions are missing.
     */
    @SuppressLint("HardwareIds")
    private String getDeviceGUID() {
        Context ctx = theApp();
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint("HardwareIds")
    private String getGingerbreadSerial() {
        // DEPRECATION NOTES:
        // may not be valid ID for SDK versions 26 and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            DiagnosticLog.warn(this, "Build.SERIAL may not be valid ID for SDK versions 26 and up");
        // Build.SERIAL is read by reflection, and any failure yields the empty string, which
        // isValidID then rejects.
        try {
            Class buildClass = Class.forName("android.os.Build");
            return (String) buildClass.getField("SERIAL").get(buildClass);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Without legacy permissions this returns the ANDROID_ID instead, so the "imei" source can
     * still produce an id.
     */
    private String getIMEI() {
        if (!PermissionHelper.hasLegacyPermissions(theApp())) {
            return getDeviceGUID();
        }
        Context ctx = theApp();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String id = "";
        if (tm != null) {
            // Side effect: the network operator is captured here and nowhere else, so
            // getNetworkOperator stays empty until this path runs with permissions.
            mNetworkOperator = tm.getNetworkOperator();
            if (mNetworkOperator == null)
                mNetworkOperator = "";
            id = tm.getDeviceId();
            if (id == null)
                id = "";
        }
        return id;
    }

    /**
     * Reads the Wi-Fi MAC address; if Wi-Fi was off it is switched on, polled every 10 ms for up
     * to about 500 ms until enabled, read, and switched off again.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private String getMACAddress() {
        // DEPRECATION NOTES:
        // may not be valid ID for SDK versions 23 and up
        DiagnosticLog.info(this, "MAC address is not valid ID for SDK versions 23 and up");
        Context context = theApp().getApplicationContext();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            boolean wasOn = wm.isWifiEnabled();
            if (!wasOn) {
                wm.setWifiEnabled(true);
                long end_ms = SystemClock.uptimeMillis() + 500;
                do {
                    if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
                        break;
                    SystemClock.sleep(10);
                } while (SystemClock.uptimeMillis() <= end_ms);
            }
            WifiInfo info = wm.getConnectionInfo();
            if (!wasOn)
                wm.setWifiEnabled(false);
            if (info != null)
                return info.getMacAddress();
        }
        return "";
    }

    /**
     * An id counts as valid when it is non-empty, is not exactly "0000", does not start with eight
     * zeros, and is not the literal "02:00:00:00:00:00"; for example "00000000abc" is rejected
     * while "0000a" passes.
     */
    private boolean isValidID(String id) {
        if (id == null || id.length() <= 0) {
            return false;
        }
        boolean is0000 = id.equals("0000") || id.startsWith("00000000"),
                is_mac = id.equals("02:00:00:00:00:00");
        return !is0000 && !is_mac;
    }

    /**
     * Picks the first valid id: the plugin device name first, then each source from
     * parseDeviceOrder in order. mActiveId ends up naming the winning source, or "none" when
     * nothing is valid.
     */
    @SuppressLint("HardwareIds")
    private String getZeroID() {
        String id = "";

        // always prefer plugin based device id
        id = Plugins.getInstance().getDeviceName();
        if (isValidID(id)) {
            mActiveId = new DeviceIdSource("plugin", false);
            return id;
        }

        // try the configured id sources in order
        for (DeviceIdSource active : parseDeviceOrder()) {
            // mActiveId is set before the lookup, so an unknown method name in the order list is
            // skipped by continue without undoing that assignment; the reset after the loop
            // handles the case where no source succeeds.
            mActiveId = active;
            switch (active.idMethod) {
                case "mac":
                    id = getMACAddress();
                    break;
                case "buzz":
                    id = getBuzzUUID();
                    break;
                case "guid":
                    id = getDeviceGUID();
                    break;
                case "ginger":
                    id = getGingerbreadSerial();
                    break;
                case "imei":
                    id = getIMEI();
                    break;
                case "sno2":
                    id = getSystemProperty("ro.serialno");
                    break;
                default:
                    continue;
            }
            if (isValidID(id))
                return id;
        }
        mActiveId = new DeviceIdSource("none", false);
        return "";
    }

    /**
     * The first comma-separated item selects the action: "open.loc_settings" opens location
     * settings, or with ",direct" only checks that fine location is granted and that the fused
     * provider is available; "open.app_settings" opens this app's detail page;
     * "check.loc_services" checks plugin or GPS location; any other spec is treated as a
     * permission list that must all be granted.
     */
    private boolean checkPermissions(String spec, String response_uri) {
        if (spec == null || spec.length() == 0)
            return false;
        Context context = theApp();
        if (spec.split(",")[0].equals(OPEN_LOC_SETTINGS_HOST)) {
            String[] items = spec.split(",");
            if (items.length > 1 && items[1].equals("direct")) {
                boolean granted = PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                return granted && FusedGpsReceiver.tryCheckAvailability();
            }
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            return startActivityOrSendBroadcast(i, response_uri);
        } else if (spec.split(",")[0].equals(OPEN_APP_SETTINGS_HOST)) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", theApp().getPackageName(), null));
            return startActivityOrSendBroadcast(intent, response_uri);
        } else if (spec.split(",")[0].equals(CHECK_LOC_SERVICES_HOST)) {
            return Plugins.getInstance().hasLocation() || isGpsLocationEnabled(theApp());
        } else {
            return PermissionHelper.hasPermissions(context, spec.split(","));
        }
    }

    /**
     * Starts a request with no activity and delivers results through mDefaultPermissionCallback;
     * every requested permission is then marked as asked in the "app" preferences, which
     * canAskPermission reads. Returns true as soon as the request is issued, not when it is
     * granted.
     */
    private boolean askPermissions(String[] permissions) {
        if (permissions == null || permissions.length == 0)
            return false;
        PermissionHelper.requestPermissionsNoActivity(theApp(), permissions, mDefaultPermissionCallback);
        SharedPreferences prefs = theApp().getSharedPreferences("app", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String permission : permissions)
            editor.putBoolean(permission, true);
        editor.apply();
        return true;
    }

    /**
     * True only if askPermissions has never recorded this permission, so each permission is
     * treated as askable once.
     */
    private boolean canAskPermission(String permission) {
        SharedPreferences prefs = theApp().getSharedPreferences("app", Context.MODE_PRIVATE);
        boolean asked = prefs.getBoolean(permission, false);
        return !asked;
    }

    private boolean isFacebookIntent(Intent intent) {
        return intent.getComponent() != null
                && intent.getComponent().getClassName().contains("ProxyAuth");
    }

    /**
     * With a response URI the intent goes out on the event bus (code 6) together with an
     * ActivityResponseHandler, which reports the result later; without one it is started directly.
     * When no activity is current, the application context is used and setFlags replaces any
     * existing flags with NEW_TASK. Returns false only when no activity matches.
     */
    private boolean startActivityOrSendBroadcast(Intent intent, String response_uri) {
        Context ctx = App.getCurrentActivity();
        if (ctx == null) {
            ctx = theApp();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (response_uri != null && response_uri.length() != 0) {
            EventBus.getInstance().dispatch(6,
                    new EventBus.IntentRequest(intent, new ActivityResponseHandler(response_uri)));
            return true;
        } else {
            try {
                intent = prepareStartActivity(ctx, intent);
                ctx.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                DiagnosticLog.info(this, "Activity not found : " + intent);
            }
        }
        return false;
    }

    /**
     * A "chooser_title" extra wraps the intent in a system chooser. Otherwise the intent is
     * resolved and pinned to the resolved package and class. When resolution or its info is
     * missing, the intent is returned unchanged.
     */
    private Intent prepareStartActivity(Context ctx, Intent intent) {
        String chooserTitle = intent.getStringExtra("chooser_title");

        if (chooserTitle != null)
            return Intent.createChooser(intent, chooserTitle);

        PackageManager pm = ctx.getPackageManager();
        ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
        if (resolveInfo == null) {
            DiagnosticLog.debug(this, "resolveActivity failed for intent " + intent);
            return intent;
        }

        ActivityInfo activityInfo = resolveInfo.activityInfo;
        if (activityInfo == null) {
            DiagnosticLog.debug(this, "resolveActivity failed for intent " + intent);
            return intent;
        }

        ApplicationInfo applicationInfo = activityInfo.applicationInfo;
        if (applicationInfo == null) {
            DiagnosticLog.debug(this, "resolveActivity failed for intent " + intent);
            return intent;
        }

        String className = activityInfo.name;
        String packageName = applicationInfo.packageName;


        if (className != null && !className.isEmpty() && packageName != null && !packageName.isEmpty()) {
            DiagnosticLog.debug("prepareStartActivity: packageName = " + packageName + ", name = " + className);
            intent.setClassName(packageName, className);
        }
        return intent;
    }

    private Context theApp() {
        return AppClass.getInstance();
    }

    /**
     * With legacy permissions the Google ID is the trimmed name of the first account of type
     * "com.google", and the method returns early without a hash if there are none. Without
     * permissions the Google ID is cleared and the hash is taken from the build serial instead.
     */
    @SuppressLint("MissingPermission")
    private void obtainGoogleAccount() {
        String account = "";
        if (PermissionHelper.hasLegacyPermissions(theApp())) {
            AccountManager am = AccountManager.get(theApp());
            if (am == null)
                return;
            try {
                Account[] accounts = am.getAccountsByType("com.google");
                if (accounts.length == 0)
                    return;
                // A SecurityException leaves account empty, and the hash below is then computed
                // from the empty string.
                mGoogleID = account = accounts[0].name.trim();
            } catch (SecurityException e) {
                DiagnosticLog.info(this, "obtainGoogleAccount - no READ_ACCOUNT permission", e);
            }
        } else {
            mGoogleID = "";
            account = getGingerbreadSerial();
        }
        mGoogleIDHash = makeAccountHash(account);
    }

    /**
     * SHA-1 yields 20 bytes, whose Base64 form is 28 characters; only the first 10 are kept as the
     * suffix that getDeviceID appends. Bytes come from the platform default charset.
     */
    private String makeAccountHash(String account) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            byte[] hashBytes = sha1.digest(account.getBytes());
            return Base64Util.encode(hashBytes).substring(0, 10);
        } catch (NoSuchAlgorithmException e) {
            DiagnosticLog.info(this, "obtainGoogleAccount", e);
            return "";
        }
    }

    /**
     * Reads the "read_uuid" entry from system settings; a missing entry, a null value or a lookup
     * failure all give the empty string.
     */
    private String getBuzzUUID() {
        String uuid = null;
        try {
            uuid = Settings.System.getString(theApp().getContentResolver(), "read_uuid");
        } catch (Exception ignored) {
        }
        if (uuid == null || uuid.length() == 0)
            uuid = "";
        return uuid;
    }

    // Reuses the stored device id when the GUID and account hash still match,
    // otherwise stores them if the cached id is the GUID.
    private void checkAndSaveNewDeviceId() {
        String ID = getDeviceGUID();
        // The account hash checked here is always derived from the build serial, not from the
        // Google account.
        String acc = makeAccountHash(getGingerbreadSerial());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppClass.getInstance());
        boolean containsKey = sp.contains("device_id");
        if (containsKey) {
            String savedDeviceGUID = sp.getString("device_id", "");
            String savedAccountHash = sp.getString("account_hash", "");

            if (TextUtils.equals(savedDeviceGUID, ID) && TextUtils.equals(savedAccountHash, acc)) {
                mCachedZeroID = savedDeviceGUID;
                mGoogleIDHash = savedAccountHash;
                return;
            }
        }

        // New values are persisted only when the zero id currently in use is the ANDROID_ID, so
        // ids from other sources are never written to device_id.
        if (mCachedZeroID.equals(ID)) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("device_id", ID);
            edit.putString("account_hash", acc);
            edit.apply();
        }
    }

    /**
     * Only the high-accuracy and sensors-only modes count as enabled; battery-saving mode or a
     * missing setting, which leaves mode at 0, returns false.
     */
    public static boolean isGpsLocationEnabled(Context context) {
        int mode = 0;
        try {
            mode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            DiagnosticLog.info("isGpsLocationEnabled", e);
        }
        return mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY ||
                mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
    }

    /**
     * Converts a packed RRGGBBAA int to Android's AARRGGBB, e.g. 0x11223344 gives alpha 0x44, red
     * 0x11, green 0x22, blue 0x33; the unsigned shift keeps red in 0..255 for values with the top
     * bit set.
     */
    public static int from_rgba_int(int color) {
        int color_alpha = (color & 0x000000FF);
        int color_red = (color & 0xFF000000) >>> 24;
        int color_green = (color & 0x00FF0000) >> 16;
        int color_blue = (color & 0x0000FF00) >> 8;
        return Color.argb(color_alpha, color_red, color_green, color_blue);
    }

    private boolean hasSpeechRecognition() {
        Context ctx = theApp();
        return ArthurSpeechRecognition.isSpeechAvailable(ctx);
    }

    /**
     * Pairs an id source name taken from parseDeviceOrder with the flag telling getDeviceID
     * whether to append the account hash.
     */
    static class DeviceIdSource {
        final String idMethod;
        final boolean useGoogle;

        DeviceIdSource(String idMethod, boolean useGoogle) {
            this.idMethod = idMethod;
            this.useGoogle = useGoogle;
        }
    }

    /**
     * Reports an activity result by queuing responseUri plus the result intent in intent-URI form;
     * extras that the intent URI does not carry are injected as "JS.<key>=<value>;" pairs.
     */
    static class ActivityResponseHandler implements App.ActivityResultCallback {
        private final String responseUri;

        ActivityResponseHandler(String responseUri) {
            this.responseUri = responseUri;
        }

        /**
         * Collections and arrays become JSON arrays element by element; any other object becomes a
         * JSON object of its declared fields read by reflection. Any exception replaces the JSON
         * with the exception message, and the result is URI-encoded.
         */
        private String encodeExtra(Object object) {
            Object result;
            try {
                if (object instanceof Collection)
                    result = new JSONArray((Collection) object);
                else if (object.getClass().isArray()) {
                    result = new JSONArray();
                    int len = Array.getLength(object);
                    for (int i = 0; i < len; ++i)
                        ((JSONArray) result).put(Array.get(object, i));
                } else {
                    result = new JSONObject();
                    Field[] fields = object.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        field.setAccessible(true);
                        ((JSONObject) result).put(field.getName(), field.get(object));
                    }
                }
            } catch (Exception e) {
                result = e.getMessage();
            }
            return Uri.encode(result.toString());
        }

        @Override
        public void onResult(int requestCode, int result, Intent data) {
            // With no result data the bare response URI is queued, so the listener still hears
            // that the activity ended.
            if (data == null) {
                DiagnosticLog.info(this, "data is NULL for response_uri " + responseUri);
                FrameScheduler.enqueue(0, responseUri, null);
                return;
            }
            String urlEncoded = data.toUri(Intent.URI_INTENT_SCHEME);
            BaseBundle extras = data.getExtras();
            if (extras != null) {
                // Keys whose names already appear in the intent URI are skipped so that they are
                // not added twice.
                for (String key : extras.keySet()) {
                    if (urlEncoded.contains(key))
                        continue;
                    Object object = extras.get(key);
                    if (object != null && !object.getClass().isPrimitive()) {
                        StringBuilder b = new StringBuilder(urlEncoded);
                        // Each pair is inserted just before the last "end" of the intent URI, e.g.
                        // "#Intent;...;end" becomes "#Intent;...;JS.k=v;end".
                        int index = urlEncoded.lastIndexOf("end");
                        b.insert(index, "JS." + key + "=" + encodeExtra(object) + ";");
                        urlEncoded = b.toString();
                    }
                }
            }
            FrameScheduler.enqueue(0, responseUri + "/" + urlEncoded.replaceFirst("intent:", ""), null);
        }
    }

    /**
     * Destination 0 routes the message to ApiRequestHandler as a response and 2 routes it to
     * plugins; any other destination is silently ignored.
     */
    public void apiMessage(int destination, int msgid, String message) {
        DiagnosticLog.debug("apiMessage type = " + destination + " tag = " + msgid + " data = " + message);
        switch (destination) {
            case 0:
                ApiRequestHandler.sendResponse(msgid, message);
                break;
            case 2:
                Plugins.getInstance().dispatch(msgid, message);
                break;
        }
    }

    public void analyticsCampaign(String campaignUrl) {
        AppAnalyticsCreator.getInstance().sendCampaign(campaignUrl);
    }

    public void analyticsDimension(int index, String dimension) {
        AppAnalyticsCreator.getInstance().setDimension(index, dimension);
    }

    public void analyticsEvent(String category, String action, String label) {
        AppAnalyticsCreator.getInstance().sendEvent(category, action, label);
    }

    public void analyticsInit(String trackingId, String appName, boolean complained) {
        AppAnalyticsCreator.getInstance().createAnalytics(trackingId, theApp(), appName, complained);
    }

    public void analyticsItemEvent(String itemId, String itemName, String category, String itemCategory, double price, String currency) {
        AppAnalyticsCreator.getInstance().sendItemEvent(itemId, itemName, category, itemCategory, price, currency);
    }

    public void analyticsScreen(String screen) {
        AppAnalyticsCreator.getInstance().sendScreen(screen);
    }

    /**
     * Creates a 16-bit PCM player bound to the shared AudioManager; the returned object is the
     * handle that the other audio methods cast back.
     */
    public Object audioCreate(int channels, int sampleRate, int bufferSizeInFrame) {
        return new AudioFocusPlayer(mAudioManager, sampleRate, channels, android.media.AudioFormat.ENCODING_PCM_16BIT);
    }

    public void audioFlush(Object player_) {
        AudioFocusPlayer player = (AudioFocusPlayer) player_;
        if (player == null)
            return;
        player.flush();
    }

    public int audioGetBufferSize(int sampleRate, int channels, int encoding) {
        return AudioUtils.getBufferSize(sampleRate, channels, encoding);
    }

    /**
     * A null handle returns -1; otherwise playback starts and 0 is returned.
     */
    public int audioPlay(Object player_) {
        AudioFocusPlayer player = (AudioFocusPlayer) player_;
        if (player == null)
            return -1;
        player.start();
        return 0;
    }

    public void audioRelease(Object player_) {
        AudioFocusPlayer player = (AudioFocusPlayer) player_;
        if (player == null)
            return;
        player.release();
    }

    public void audioStop(Object player_) {
        AudioFocusPlayer player = (AudioFocusPlayer) player_;
        if (player == null)
            return;
        player.stop();
    }

    /**
     * A null handle returns -1; otherwise the player's own write result is returned.
     */
    public int audioWrite(Object player_, byte[] buffer) {
        AudioFocusPlayer player = (AudioFocusPlayer) player_;
        if (player == null)
            return -1;
        return player.write(buffer);
    }

    /**
     * Answers without side effects whether openUrl could handle the string: command prefixes and
     * the car home screen always succeed, quick rating defers to AppRate.canShow, and other
     * strings succeed when an activity resolves for them.
     */
    public boolean canOpenUrl(String urlString) {
        if (urlString == null || urlString.length() == 0)
            return false;
        try {
            if (urlString.equals(CAR_HOME_SCREEN) ||
                    urlString.startsWith(PLATFORM_CHECK_SCHEME) ||
                    urlString.startsWith(BROADCAST_SCHEME)) {
                return true;
            }
            if (urlString.equals(QUICK_APP_RATE)) {
                return AppRate.canShow();
            }
            // Returns true only if at least one permission is still missing and may be asked; any
            // missing permission that was already asked makes the whole check false, and a list in
            // which all are granted returns false.
            if (urlString.startsWith(PLATFORM_ASK_SCHEME)) {
                int startIndex = PLATFORM_ASK_SCHEME.length();
                String permissionArrayStringItems = urlString.substring(startIndex);
                boolean anyGranted = false;
                for (String p : permissionArrayStringItems.split(",")) {
                    boolean granted = PermissionHelper.hasPermission(theApp(), p);
                    if (!granted && canAskPermission(p))
                        anyGranted = true;
                    else if (!granted && !canAskPermission(p))
                        return false;
                }
                return anyGranted;
            }
            Intent intent;
            if (urlString.startsWith("intent:")) {
                // The custom A S or A i array-extra segments that openUrl understands are stripped
                // first, since Intent.parseUri does not read them.
                String s = urlString.replaceAll("A[Si]\\..+?=.+?;", "");
                intent = Intent.parseUri(s, Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            PackageManager packageManager = theApp().getPackageManager();
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
            return resolveInfo != null;
        } catch (Exception e) {
            DiagnosticLog.info(e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Car-link calling takes priority; otherwise the dialer is opened with the number filled in,
     * and nothing happens when no dialer resolves.
     */
    public void call(String number) {
        if (CarLinks.getInstance().canCall()) {
            CarLinks.getInstance().call(number);
            return;
        }
        Context ctx = theApp();
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(ctx.getPackageManager()) != null)
            ctx.startActivity(intent);
    }

    public Object createContactsCollector() {
        return new ArthurContacts(theApp());
    }

    public Object createDriveClient() {
        return CloudDriveLoader.create();
    }

    public Object createMediaView(long ptr) {
        return new ArthurMediaView(ptr);
    }

    public Object createNativePopup(long ptr) {
        return new NativePopup(ptr);
    }

    /**
     * Returns null when speech recognition is unavailable, so callers must check for it.
     */
    public Object createSpeechRecognition() {
        if (!hasSpeechRecognition())
            return null;
        return new ArthurSpeechRecognition(theApp());
    }

    public Object createTTSPlayer() {
        return ArthurTTS.instance(theApp());
    }

    public Object createTextInput(long ptr, float fontSize) {
        return new TextInputCallback(ptr, fontSize);
    }

    public Object createWebView(long ptr) {
        return new ArthurWebView(ptr);
    }

    /**
     * The tone player is created on first use and released in clear.
     */
    public void defaultPlayTone(byte[] buffer) {
        if (mTonePlayer == null)
            mTonePlayer = new PcmPlayer(theApp());
        mTonePlayer.playAsync(buffer);
    }

    public void dimScreen(boolean on) {
        EventBus.getInstance().dispatch(5, on);
    }

    /**
     * Fixed feature names are answered by analytics plugin checks, car-link plugin class checks,
     * speech availability or billing store support. Names starting with "car." need a car-link
     * property equal to "true", and names starting with "svc:" drop those four characters and ask
     * plugins for a provider, e.g. "svc:maps" asks for "maps". Anything else is false.
     */
    public boolean featureAvailable(String feature) {
        switch (feature) {
            case "huawei_analytics":
                return AppAnalyticsCreator.getInstance().hasPlugin("huawei");
            case "carplay":
            case "android_auto":
                return CarLinks.getInstance().isPluginLoaded("hr.zalritro.plugins.android_auto.AndroidAutoPlugin");
            case "flyaudio":
                return CarLinks.getInstance().isPluginLoaded("hr.zalritro.arthur.flyaudio.FlyAudioPlugin");
            case "mclaren_demo":
                return CarLinks.getInstance().isPluginLoaded("hr.zalritro.arthur.mclaren.McLarenDemoPlugin");
            case "harman":
            case "sconnect":
                return CarLinks.getInstance().isPluginLoaded("hr.zalritro.arthur.harman.HarmanCarlink");
            case "daf":
                return CarLinks.getInstance().isPluginLoaded("hr.zalritro.arthur.daf.DafCarlink");
            case "weblink":
                return CarLinks.getInstance().isPluginLoaded("hr.zalritro.arthur.weblink.WeblinkCarlink")
                        || CarLinks.getInstance().isPluginLoaded("hr.zalritro.arthur.daf.DafCarlink");
            case "bosch":
                return CarLinks.getInstance().isPluginLoaded("hr.zalritro.arthur.bosch.BoschCarlink");
            case "speech_recognition":
                return hasSpeechRecognition();
            case "facebook_analytics":
                return false;
            case "google_analytics":
                return AppAnalyticsCreator.getInstance().hasPlugin("google");

            case "google_play":
            case "huawei_app_gallery":
                return BillingManager.instance().isAppStoreSupported(feature);
            default:
                if (feature.startsWith("car.")) {
                    String availability = CarLinks.getInstance().getProperty(feature);
                    return availability != null && availability.equals("true");
                } else if (feature.startsWith("svc:")) {
                    return Plugins.getInstance().hasProvider(feature.substring(4));
                }
        }
        return false;
    }

    /**
     * Computed once and cached in mDeviceID: the zero id alone for the buzz source or sources
     * without the account flag, otherwise zero id plus "-" plus the account hash, e.g. "abc" and
     * "XyZ123abcd" give "abc-XyZ123abcd".
     */
    public String getDeviceID() {
        if (mDeviceID.length() > 0)
            return mDeviceID;
        mDeviceID = mCachedZeroID = getZeroID();
        if (mActiveId.idMethod.equals("buzz") && isValidID(mCachedZeroID))
            return mDeviceID = mCachedZeroID;
        if (!mActiveId.useGoogle)
            return mDeviceID = mCachedZeroID;
        if (mGoogleIDHash.length() == 0)
            obtainGoogleAccount();

        // This may replace mCachedZeroID and mGoogleIDHash with stored values before they are
        // combined below.
        checkAndSaveNewDeviceId();
        if (mGoogleIDHash.length() > 0)
            mDeviceID = mCachedZeroID + "-" + mGoogleIDHash;
        else
            mDeviceID = mCachedZeroID;
        return mDeviceID;
    }

    public String getGoogleID() {
        return mGoogleID;
    }

    /**
     * Locale.toString gives values such as "en_US"; Java's legacy codes iw and in are mapped to he
     * and id only when the full value is iw_IL or in_ID, ignoring case.
     */
    public String getLanguageISOCode() {
        String iso = Locale.getDefault().toString();

        if (iso.equalsIgnoreCase("iw_il")) {
            iso = "he";
        } else if (iso.equalsIgnoreCase("in_id")) {
            iso = "id";
        }

        DiagnosticLog.debug("System language locale: " + iso + " " + Locale.getDefault().toString());

        return iso;
    }

    /**
     * Every result passes isValidID at the end, so invalid ids come back as the empty string.
     * "ALL" joins the labelled ids found with car-link vehicle ids using ';', e.g.
     * "IMEI=x;ro.serialno=y".
     */
    @SuppressLint("HardwareIds")
    public String getSpecificID(String type) {
        String retVal;
        switch (type) {
            case "mac":
                retVal = getMACAddress();
                break;
            case "factory_imei":
                retVal = getZeroID();
                break;
            case "device_guid":
                retVal = getDeviceGUID();
                break;
            case "buzz_uuid":
                retVal = getBuzzUUID();
                break;
            case "device_id_plain":
                retVal = Plugins.getInstance().getDeviceName();
                // A non-null plugin name ends the search even when empty, and the final validity
                // check then turns it into the empty string.
                if (retVal != null)
                    break;
                retVal = getGingerbreadSerial();
                if (isValidID(retVal))
                    break;
                retVal = getSystemProperty("ro.serialno");
                break;
            case "ALL":
                ArrayList<String> list = new ArrayList<>();
                String s = getIMEI();
                if (isValidID(s))
                    list.add("IMEI=" + s);
                s = getGingerbreadSerial();
                if (isValidID(s))
                    list.add("build.serial=" + s);
                s = getSystemProperty("ro.serialno");
                if (isValidID(s))
                    list.add("ro.serialno=" + s);
                s = getSystemProperty("ril.serialnumber");
                if (isValidID(s))
                    list.add("ril.serialnumber=" + s);
                s = getSystemProperty("sys.serialnumber");
                if (isValidID(s))
                    list.add("sys.serialnumber=" + s);
                list.addAll(CarLinks.getInstance().getVehicleIds());
                retVal = TextUtils.join(";", list);
                break;
            default:
                retVal = "";
                break;
        }
        return isValidID(retVal) ? retVal : "";
    }

    /**
     * Builds the support JSON with version, model, a shortened build number, OS and architecture,
     * cached zero id and account. On a JSON error a smaller hand-built JSON with only model and
     * Android release is returned.
     */
    public String getSupportInfo() {
        try {
            JSONObject info = new JSONObject();
            info.put("Version", App.getVersionName(theApp()));
            info.put("Model", Build.MANUFACTURER + " " + Build.MODEL);
            long build = Long.parseLong(App.getVersionCode(theApp()));
            // Keeps the last two digits of version codes above 10000 and the last digit otherwise,
            // e.g. 123456 gives 56 and 1234 gives 4.
            if (build > 10000)
                build = build % 100;
            else
                build = build % 10;
            info.put("Build", String.valueOf(build));
            String arch = "armv7";
            // Unlisted architecture codes, including 2, keep the default "armv7".
            switch (Natives.architecture()) {
                case 0:
                    arch = "ia32";
                    break;
                case 1:
                    arch = "ia64";
                    break;
                case 3:
                    arch = "arm64";
                    break;
            }
            info.put("OS", "Android " + Build.VERSION.RELEASE +
                    " (SDK: " + Build.VERSION.SDK_INT + ", ARCH: " + arch + ")");
            info.put("IMEI", mCachedZeroID);
            info.put("Mail", getGoogleID());
            return info.toString();

        } catch (JSONException e) {
            StringBuilder b = new StringBuilder();
            b.append("{\"Model\":\"");
            b.append(Build.MANUFACTURER);
            b.append(" ");
            b.append(Build.MODEL);
            b.append("\",");
            b.append("\"Android\":\"");
            b.append(Build.VERSION.RELEASE);
            b.append(" (SDK ");
            b.append(Build.VERSION.SDK_INT);
            b.append(")\"}");
            return b.toString();
        }
    }

    /**
     * Filled only as a side effect of getIMEI, so it stays empty until that runs with legacy
     * permissions.
     */
    public String getNetworkOperator() {
        return mNetworkOperator;
    }

    public String getProperty(String key) {
        return CarLinks.getInstance().getProperty(key);
    }

    public int getVolume() {
        return Plugins.getInstance().getVolume();
    }

    public boolean isOnBluetooth() {
        return mAudioManager.isBluetoothA2dpOn();
    }

    /**
     * A device counts as a tablet when its width is at least 3 inches and its diagonal exceeds 6
     * inches. For example 1200x1920 px at 240 dpi is 5 inches wide with a diagonal near 9.4
     * inches, giving true, while 720 px wide at 320 dpi is 2.25 inches, giving false.
     */
    public boolean isTablet() {
        WindowManager wm = (WindowManager) theApp().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
            return false;
        Display display = wm.getDefaultDisplay();
        if (display == null)
            return false;
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // fall back to the density bucket when the reported ydpi is implausible
        double dpi = metrics.ydpi;
        if (dpi < 60 || dpi > 600)
            dpi = metrics.densityDpi;
        int widthPixels = metrics.widthPixels;
        double xInches = widthPixels / dpi;
        if (xInches < 3)
            return false;
        int heightPixels = metrics.heightPixels;
        double diagonalInches = Math.sqrt(widthPixels * widthPixels + heightPixels * heightPixels) / dpi;
        return diagonalInches > 6;
    }

    /**
     * Expects mailto:<address>?<params> with exactly one '?'; without a query it returns false.
     * Params without exactly one '=' are skipped, and body, subject and attachment are
     * URI-decoded. Returns true even when no mail activity is found.
     */
    private boolean sendMail(String uri) {
        String uriString = uri.substring("mailto:".length());
        String[] mailAddress = uriString.split("\\?");
        if (mailAddress.length != 2)
            return false;
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String mailAddressStr = mailAddress[0];
        if (mailAddressStr != null)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailAddressStr});
        String[] params = mailAddress[1].split("&");
        for (String param : params) {
            String[] kv = param.split("=");
            if (kv.length != 2)
                continue;
            switch (kv[0]) {
                case "body":
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Uri.decode(kv[1]));
                    break;
                case "subject":
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, Uri.decode(kv[1]));
                    break;
                case "attachment":
                    String filename = Uri.decode(kv[1]);
                    File f = new File(filename);
                    String authority = AppClass.getInstance().getPackageName() + ".provider";
                    // The attachment path is exposed through this app's FileProvider authority
                    // (package name plus ".provider"), and the read grant lets the mail app open
                    // it.
                    Uri attachmentLink = FileProvider.getUriForFile(theApp(), authority, f);
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentLink);
                    break;
            }
        }
        startActivityOrSendBroadcast(emailIntent, null);
        return true;
    }

    /**
     * Commands are checked in a fixed order: car home screen, quick app rate, platform-check,
     * platform-ask, then the broadcast prefix, which is stripped before intent, mailto and plain
     * URL handling. Any exception is logged and returns false.
     */
    public boolean openUrl(String urlString, String response_uri) {
        if (urlString == null || urlString.length() == 0)
            return false;
        try {
            if (urlString.equals(CAR_HOME_SCREEN)) {
                CarLinks.getInstance().showHomeScreen();
                return true;
            }
            if (urlString.equals(QUICK_APP_RATE)) {
                return AppRate.show();
            }
            if (urlString.startsWith(PLATFORM_CHECK_SCHEME)) {
                int startIndex = PLATFORM_CHECK_SCHEME.length();
                String permissions = urlString.substring(startIndex);
                return checkPermissions(permissions, response_uri);
            }
            if (urlString.startsWith(PLATFORM_ASK_SCHEME)) {
                int startIndex = PLATFORM_ASK_SCHEME.length();
                String permissions = urlString.substring(startIndex);
                return askPermissions(permissions.split(","));
            }
            Intent intent;
            boolean broadcast = false;
            if (urlString.startsWith(BROADCAST_SCHEME)) {
                broadcast = true;
                urlString = urlString.substring(BROADCAST_SCHEME.length());
            }
            if (urlString.startsWith("intent:")) {
                String s = urlString.replaceAll("A[Si]\\..+?=.+?;", "");
                intent = Intent.parseUri(s, Intent.URI_INTENT_SCHEME);
                // URI grant flags from the parsed string are cleared, so a URL cannot make this
                // app grant URI access to the target.
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                if (isFacebookIntent(intent)) {
                    intent.setAction(null);
                }
                // Re-reads the array extras stripped above: for "AS.names=%5B%22a%22%5D;" the type
                // is S, the key is names, and the decoded JSON ["a"] becomes a string array-list
                // extra; type i becomes an integer array-list extra.
                Pattern p = Pattern.compile("A([Si])\\.(.+?)=(.+?);");
                Matcher m = p.matcher(urlString);
                while (m.find()) {
                    String type = m.group(1);
                    String key = m.group(2);
                    String value = m.group(3);
                    JSONArray jarr = new JSONArray(Uri.decode(value));
                    ArrayList arr = new ArrayList<>();
                    for (int k = 0; k < jarr.length(); k++)
                        arr.add(jarr.get(k));
                    if (type.matches("S")) {
                        intent.putStringArrayListExtra(key, arr);

                    } else if (type.matches("i")) {
                        intent.putIntegerArrayListExtra(key, arr);
                    }
                }
            } else if (urlString.startsWith("mailto:")) {
                // An encoded backslash followed by n becomes an encoded newline, so "\n" written
                // in a body turns into a real line break.
                urlString = urlString.replace("%5Cn", "%0A");
                return sendMail(urlString);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Broadcast intents go straight to sendBroadcast, and response_uri is not used for
            // them.
            if (broadcast) {
                AppClass.getInstance().sendBroadcast(intent);
                return true;
            }
            return startActivityOrSendBroadcast(intent, response_uri);
        } catch (Exception e) {
            DiagnosticLog.info(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Posted to the main looper because window system-bar changes must run on the UI thread,
     * whatever thread calls this.
     */
    public void setSystemUI(long windowHandle, int options, boolean dark) {
        new Handler(Looper.getMainLooper()).post(
                () -> App.applySystemBarsVisibility(windowHandle, options, dark)
        );
    }

    public void setVolume(int volume) {
        Plugins.getInstance().setVolume(volume);
    }

    /**
     * With a recipient it uses SENDTO with smsto: data and the "sms_body" and "address" extras;
     * with an empty recipient it uses a generic SEND with EXTRA_TEXT. The recipient must be
     * non-null, and nothing starts when no activity resolves.
     */
    public void sms(String text, String to) {
        Intent sendIntent;
        if (to.length() > 0)
            sendIntent = new Intent(Intent.ACTION_SENDTO);
        else
            sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setType("text/plain");
        String key;
        if (to.length() > 0)
            key = "sms_body";
        else
            key = Intent.EXTRA_TEXT;
        sendIntent.putExtra(key, text);
        if (to.length() > 0) {
            sendIntent.putExtra("address", to);
            sendIntent.setData(Uri.parse("smsto:" + to));
        }
        Context ctx = theApp();
        PackageManager pm = ctx.getPackageManager();
        if (sendIntent.resolveActivity(pm) != null)
            ctx.startActivity(sendIntent);
    }

    public void startMessagingRegistration() {
        Context ctx = theApp();
        try {
            MessagingBridge.registerToMessaging(ctx);
        } catch (Exception e) {
            DiagnosticLog.info(this, e.getMessage());
        }
    }

    /**
     * A plugin gets the first chance to play the tone; the built-in PCM player is used only when
     * the plugin declines.
     */
    public void tonePlay(String filename, byte[] buffer) {
        if (Plugins.getInstance().playTone(filename, buffer))
            return;
        defaultPlayTone(buffer);
    }

    /**
     * Opens the installer for the APK at fileName through this app's FileProvider, granting read
     * access to the content URI.
     */
    public void updateApplication(String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String authority = AppClass.getInstance().getPackageName() + ".provider";
        Uri apkUri = FileProvider.getUriForFile(theApp(), authority, new File(fileName));
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        theApp().startActivity(intent);
    }

    public int voiceCmdDelay() {
        return Plugins.getInstance().voiceDelay();
    }
}
