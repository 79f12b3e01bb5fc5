/*
 * Holds one public static integer id named for a notification icon.
 */
package hr.zalritro.arthur.common;

public abstract class ResourceIdsI {
    public static int icon_notification = 2131230848;

}
