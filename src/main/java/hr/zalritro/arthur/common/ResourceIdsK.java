package hr.zalritro.arthur.common;

/**
 * These fields are mutable public statics, not compile-time constants.
 */
public abstract class ResourceIdsK {
    public static int resourceIdA = 2131558432;
    public static int resourceIdB = 2131558433;
    public static int resourceIdC = 2131558450;
    public static int resourceIdD = 2131558451;
}
