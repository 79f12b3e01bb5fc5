/*
 * Holds two public static integer resource ids; the fields are not final.
 */
package hr.zalritro.arthur.common;

public abstract class ResourceIdsH {
    public static int firstResourceId = 2131099716;
    public static int secondResourceId = 2131099730;
}
