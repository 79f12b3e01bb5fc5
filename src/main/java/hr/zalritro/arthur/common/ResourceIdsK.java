/*
 * Holds four public static integer ids named for permission-related layouts and a screen layout.
 */
package hr.zalritro.arthur.common;

public abstract class ResourceIdsK {
    public static int no_permissions_activity = 2131558432;
    public static int no_permissions_item = 2131558433;
    public static int permission_rationale = 2131558450;
    public static int screen = 2131558451;
}
