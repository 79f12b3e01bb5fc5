package hr.zalritro.arthur.common;

/**
 * These fields are non-final statics, so callers read the current value at runtime.
 */
public abstract class ResourceIdsJ {
    public static int resourceIdA = 2131361864;
    public static int resourceIdB = 2131361881;
    public static int resourceIdC = 2131361891;
    public static int resourceIdD = 2131361920;
    public static int resourceIdE = 2131361921;
    public static int resourceIdF = 2131361927;
    public static int resourceIdG = 2131361940;

    // The same ids by name; res/values/public.xml keeps the numbers above.
    public static int checkBox = R.id.checkBox;
    public static int header = R.id.header;
    public static int link = R.id.link;
    public static int list = R.id.list;
    public static int text = R.id.text;
    public static int title = R.id.title;
}
