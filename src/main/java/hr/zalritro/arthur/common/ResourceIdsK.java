package hr.zalritro.arthur.common;

/**
 * These fields are mutable public statics, not compile-time constants.
 */
public abstract class ResourceIdsK {
    public static int resourceIdA = 2131558432;
    public static int resourceIdB = 2131558433;
    public static int resourceIdC = 2131558450;
    public static int resourceIdD = 2131558451;

    // The same ids by name; res/values/public.xml keeps the numbers above.
    public static int no_permissions_activity = R.layout.no_permissions_activity;
    public static int no_permissions_item = R.layout.no_permissions_item;
    public static int permission_rationale = R.layout.permission_rationale;
}
