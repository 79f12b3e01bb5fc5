package hr.zalritro.arthur.common;

/**
 * These fields are non-final, so they are not compile-time constants and are not inlined into
 * callers. Any code can reassign them, and readers always see the current value.
 */
public abstract class ResourceIdsL {
    public static int resourceIdA = 2131689499;
    public static int resourceIdB = 2131689500;
    public static int resourceIdC = 2131689502;
    public static int resourceIdD = 2131689503;
    public static int resourceIdE = 2131689505;
    public static int resourceIdF = 2131689506;
    public static int resourceIdG = 2131689537;
    public static int resourceIdH = 2131689538;
    public static int resourceIdI = 2131689539;
    public static int resourceIdJ = 2131689541;
    public static int resourceIdK = 2131689543;
    public static int resourceIdL = 2131689560;
    public static int resourceIdM = 2131689571;
    public static int resourceIdN = 2131689574;
    public static int resourceIdO = 2131689580;
    public static int resourceIdP = 2131689590;
    public static int resourceIdQ = 2131689592;
    public static int resourceIdR = 2131689594;
    public static int resourceIdS = 2131689595;

    // The same ids by name; res/values/public.xml keeps the numbers above.
    public static int app_requires_this_permissions = R.string.app_requires_this_permissions;
    public static int coarse_location_required_explanation = R.string.coarse_location_required_explanation;
    public static int fine_location = R.string.fine_location;
    public static int rationale_contacts = R.string.rationale_contacts;
    public static int rationale_general = R.string.rationale_general;
    public static int rationale_location = R.string.rationale_location;
    public static int rationale_mic = R.string.rationale_mic;
}
