/*
 * Holds public static integer ids, one for each named view such as checkBox, list and
 * surfaceContainer. The fields are not final.
 */
package hr.zalritro.arthur.common;

public abstract class ResourceIdsJ {
    public static int checkBox = 2131361864;
    public static int header = 2131361881;
    public static int link = 2131361891;
    public static int list = 2131361920;
    public static int surfaceContainer = 2131361921;
    public static int text = 2131361927;
    public static int title = 2131361940;
}
