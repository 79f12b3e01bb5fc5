/*
 * Binds Java to a native library through static native methods that cover startup, profile
 * settings, screens and renderers, input, location and image drawing. The few plain Java methods
 * only wrap natives. The svgImageOfType helpers forward to svgImage with a fixed type number, and
 * the two profile checks read integer settings through getProfileInt. ScreenData releases its
 * registered screens through destroyRenderer and destroyScreen.
 */
package hr.zalritro.arthur.common;

public class Natives
{
    /**
     * These are the distinct bits 1, 2 and 4, so they can be ORed together. Unlike the constants
     * below, they are not final and can be reassigned at run time.
     */
    public static int FLAG_STATUS_BAR = 1;
    public static int FLAG_NAVIGATION_BAR = 2;
    public static int FLAG_LAYOUT_NO_LIMITS = 4;

    /**
     * Bits of the display flags that the engine hands to Callback.setSystemUI.
     */
    public static final int SCREEN_FLAGS_FULLSCREEN = 1;
    /**
     * As with the fullscreen bit, each value is its own bit, so 1 | 2 | 4 = 7 sets all three.
     */
    public static final int SCREEN_FLAGS_VISIBLE_NAV = 2;
    public static final int SCREEN_FLAGS_VISIBLE_STAT = 4;

    /**
     * The three svgImageOfType wrappers differ only in the type number (1, 2 or 6) that they pass
     * to svgImage.
     */
    public static boolean svgImageOfType1(Object image, String symbol, String color) {
        return svgImage(1, image, symbol, color);
    }

    public static boolean svgImageOfType2(Object image, String symbol, String color) {
        return svgImage(2, image, symbol, color);
    }

    /**
     * True only when the GPS/AndroidLegacyGPS profile value is exactly 1. Because 0 is passed as
     * the default, an unset key or a value such as 2 gives false.
     */
    public static boolean isLegacyGpsEnabled() {
        return (1 == getProfileInt("GPS", "AndroidLegacyGPS", 0));
    }

    /**
     * Follows the same rule as isLegacyGpsEnabled, for Main/ForceSoftRendering.
     */
    public static boolean isSoftRenderingForced() {
        return 1 == getProfileInt("Main", "ForceSoftRendering", 0);
    }

    public static boolean svgImageOfType6(Object image, String symbol, String color) {
        return svgImage(6, image, symbol, color);
    }

    public native static int architecture();

    public native static void init(String appDir, String docDir, String userDir, String sdCardDir, String nativeLibraryDir,  Object assets);

    public native static void setVehicleInfo(String vin, String emb);

    public native static void setInfoResult(boolean success, String title, String header,
                String description, String product_id,double price,String price_currency);

    public native static void setPaymentResult(boolean success, String signed_data,
                String signature,String signature_algorithm,String payload);

    public native static void setProfileInt(String section, String key, int value);

    public native static void setProfileString(String section, String key, String value);

    public native static String getProfileString(String section, String key, String def);

    /**
     * Both profile flag checks above read through this call, with def set to 0.
     */
    public native static int getProfileInt(String section, String key, int def);

    public native static boolean imageValid(String name);

    public native static void  satelliteData(boolean[] vis,float[] snr,float[]elev,int[] prn,float[]azi);

    public native static int background(boolean on);

    public native static void hibernate(boolean on);

    /**
     * Shared by the svgImageOfType wrappers, which pass their fixed type number and forward the
     * other arguments unchanged.
     */
    public native static boolean svgImage(int type, Object image, String symbol, String color);

    public native static boolean lanesImage(Object image, int[] sizes,int[] colors,String lanes);

    public native static boolean junctionImage(Object image);

    public native static int backgroundFrame();

    public native static boolean isBackground();

    public native static int lockedOrientation();

    public native static void setNetworkState(int state);

    public native static boolean routeActive();

    public native static void recreateWindow(long rendererIdx, Object surface);

    public native static void makeScreenshots();

    public native static void exit();

    public native static void onShutdown();

    public native static int start();

    public native static int processInputs();

    public native static void mtrace(int a1, String a2);

    public native static void carStateChanged(int state, int value);

    public native static void sizeChanged(long screenIdx,  Object surface);

    public native static void touchEvent(long screenIdx, long time, int count, long[] pointerIds, int[] pointerX, int[] pointerY, int downPointerMask);

    public native static int paintFrame(long rendererIdx,  boolean force, Object s);

    public native static void finishRestore();

    public native static void clearWrapper();

    public native static void dispatchState(long nativeObject,  short state, byte[] data, int count);

    public native static boolean initialized();

    public native static boolean allApiProcessed();

    /**
     * ScreenData.sendKeyDown and sendKeyUp call this with the key event's meta state, passing
     * pressed as true or false.
     */
    public static native boolean key(long screenId, int scanCode, int metaState, boolean pressed);

    public native static long createScreen( Object s);

    /**
     * ScreenData.destroyAll calls this for every registered screen id, after first destroying that
     * screen's renderer when its handle is non-zero.
     */
    public native static void destroyScreen(long screenIdx);

    public native static long createRenderer(long screenIdx, Object target, int flags);

    /**
     * ScreenData.destroyAll skips this call when a screen's renderer field is 0.
     */
    public native static void destroyRenderer(long rendererIdx);

    public native static int threadPaintFrame(long rendererIdx,  Object s);

    public native static String expandMacro(String text);

    public native static void configure_logging(int file_log_size, int file_num_logs,
                int main_log_level, int file_log_level,
                int console_log_level,
                boolean use_file_timestamp, boolean log_to_main,
                String dir_path);

    public native static void pauseScreen(long screenIdx, boolean pause);

    public native static void initWrapper(Object ctx);

    public native static String processRequest(String method, String args, long requestId);

    public native static boolean webViewCheckUrl(String url, long ticket);

    public native static void initBilling(Object ctx);

    public native static void setCloudStatus(int status, String token);

    public native static void setLocation(double lat, double lon,
                                          long timestamp,
                                          float horizontalAccuracyMeters,
                                          float speedMps,
                                          float headingDegrees,
                                          double altitudeMeters,
                                          float verticalAccuracyMeters);

    public native static void setResamplingFormat(int sampleRate, int inputAlignment, int outputFormat);

    public native static void setGpsStatus(boolean enabled);

    public native static void nmeaStringReceived(String str);

    public native static boolean introFinished();

    public native static void enableDeadReckoningHelper(boolean enable, String userName);

    public native static void setMessagingDeviceToken(int type, String token);
}
