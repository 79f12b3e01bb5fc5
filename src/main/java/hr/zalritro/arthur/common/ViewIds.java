package hr.zalritro.arthur.common;

/**
 * The RelativeLayout of the main screen that holds the map surface and the views over it.
 */
public abstract class ViewIds {
    public static int surfaceContainer = R.id.surfaceContainer;
}
