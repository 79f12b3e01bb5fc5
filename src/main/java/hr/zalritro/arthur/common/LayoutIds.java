package hr.zalritro.arthur.common;

/**
 * The main screen's layout.
 */
public abstract class LayoutIds {
    public static int appLayout = R.layout.screen;
}
