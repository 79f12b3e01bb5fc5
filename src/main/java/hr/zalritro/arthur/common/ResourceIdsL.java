/*
 * Holds public static integer ids named for app and directory names, permission rationales, keys
 * and settings. The fields are not final, so any code can reassign them at run time. Each value is
 * read as-is by its users, with no lookup or validation here.
 */
package hr.zalritro.arthur.common;

public abstract class ResourceIdsL {
    public static int app_dir = 2131689499;
    public static int app_name = 2131689500;
    public static int app_requires_this_permissions = 2131689502;
    public static int brand = 2131689503;
    public static int coarse_location_required_explanation = 2131689505;
    public static int device_id_order = 2131689506;
    public static int doc_dir = 2131689537;
    public static int fine_location = 2131689538;
    public static int firebase_api_key = 2131689539;
    public static int firebase_app_id = 2131689541;
    public static int keep_awake = 2131689543;
    public static int packaged_files = 2131689560;
    public static int proxy_rules = 2131689571;
    public static int rationale_contacts = 2131689574;
    public static int rationale_general = 2131689580;
    public static int rationale_location = 2131689590;
    public static int rationale_mic = 2131689592;
    public static int title = 2131689594;
    public static int user_dir = 2131689595;
}
