/*
 * Maps each setting to the id of the string resource that holds it; the fields are not final, so
 * code elsewhere may reassign them.
 */
package hr.zalritro.arthur.common;

/**
 * The string resources that hold the app's own settings.
 */
public abstract class PrefKeys {
    public static int brand = R.string.brand;
    public static int title = R.string.title;
    public static int appDir = R.string.app_dir;
    public static int docDir = R.string.doc_dir;
    public static int userDir = R.string.user_dir;
    public static int packagedFiles = R.string.packaged_files;
    public static int keepAwakeKey = R.string.keep_awake;
    public static int deviceIdOrder = R.string.device_id_order;
}
