/*
 * Caches reflective handles to private SurfaceView fields (callback list, holder, format and size
 * fields) and exposes getters, setters and missing checks over them. initFields must run before
 * any getter or setter, since each one uses its cached Field directly. The is...Missing checks
 * report which lookups succeeded, and which size fields are looked up depends on the API level.
 */
package app.view.reflect;

import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Class to access private fields of SurfaceView
 * that cannot be accessed easily.
 */
public abstract class SurfaceViewAccess {

  /**
   * Each handle stays null until initFields assigns it, and is reset to null when initFields
   * fails.
   */
  private static Field callbacks;
  private static Field holder;
  private static Field format;
  private static Field width;
  private static Field height;
  private static Field requestedWidth;
  private static Field requestedHeight;

  /**
   * Requires an API level below 24, the only range where initFields sets this field.
   */
  public static int getHeight(SurfaceView view) throws IllegalAccessException {
    return height.getInt(view);
  }

  /**
   * Requires API 24 to 26, the only range where initFields sets this field;
   * isRequestedHeightMissing tells whether it is available.
   */
  public static int getRequestedHeight(SurfaceView view)
        throws IllegalAccessException {
    return requestedHeight.getInt(view);
  }

  public static int getRequestedWidth(SurfaceView view)
        throws IllegalAccessException {
    return requestedWidth.getInt(view);
  }

  /**
   * Requires an API level below 24, like getHeight.
   */
  public static int getWidth(SurfaceView view) throws IllegalAccessException {
    return width.getInt(view);
  }

  public static ArrayList getCallbacks(SurfaceView view)
        throws IllegalAccessException {
    return (ArrayList) callbacks.get(view);
  }

  public static int getFormat(SurfaceView view) throws IllegalAccessException {
    return format.getInt(view);
  }

  public static SurfaceHolder getHolder(SurfaceView view)
        throws IllegalAccessException {
    return (SurfaceHolder) holder.get(view);
  }

  public static void initFields() {
    Class clazz;
    Field callbacks_tmp = null;
    Field holder_tmp = null;
    Field format_tmp = null;
    Field width_tmp = null;
    Field height_tmp = null;
    Field requestedWidth_tmp = null;
    Field requestedHeight_tmp = null;

    // Results go to locals first and are published together in finally, so each run replaces all
    // seven static handles at once.
    try {
      clazz = Class.forName("android.view.SurfaceView");
      callbacks_tmp = clazz.getDeclaredField("mCallbacks");
      holder_tmp = clazz.getDeclaredField("mSurfaceHolder");
      format_tmp = clazz.getDeclaredField("mFormat");

      // size fields depend on the api level; above 26 none of them is read
      int sdk = Build.VERSION.SDK_INT;
      if (sdk < 24) {
        width_tmp = clazz.getDeclaredField("mWidth");
        height_tmp = clazz.getDeclaredField("mHeight");
        width_tmp.setAccessible(true);
        height_tmp.setAccessible(true);
      } else if (sdk <= 26) {
        requestedWidth_tmp = clazz.getDeclaredField("mRequestedWidth");
        requestedHeight_tmp = clazz.getDeclaredField("mRequestedHeight");
        requestedWidth_tmp.setAccessible(true);
        requestedHeight_tmp.setAccessible(true);
      }

      callbacks_tmp.setAccessible(true);
      holder_tmp.setAccessible(true);
      format_tmp.setAccessible(true);
    } catch (Exception e) {
      callbacks_tmp = null;
      holder_tmp = null;
      format_tmp = null;
      width_tmp = null;
      height_tmp = null;
      requestedWidth_tmp = null;
      requestedHeight_tmp = null;
      // sneakyThrow lets checked reflection exceptions escape although initFields declares none;
      // the throw keyword only satisfies flow analysis, since sneakyThrow itself always throws.
      throw sneakyThrow(e);
    } finally {
      callbacks = callbacks_tmp;
      holder = holder_tmp;
      format = format_tmp;
      width = width_tmp;
      height = height_tmp;
      requestedWidth = requestedWidth_tmp;
      requestedHeight = requestedHeight_tmp;
    }
  }

  public static boolean isCallbacksMissing() {
    return callbacks == null;
  }

  public static boolean isFormatMissing() {
    return format == null;
  }

  public static boolean isRequestedHeightMissing() {
    return requestedHeight == null;
  }

  public static boolean isRequestedWidthMissing() {
    return requestedWidth == null;
  }

  public static boolean isHolderMissing() {
    return holder == null;
  }

  public static void setCallbacks(SurfaceView view, ArrayList callbacks)
        throws IllegalAccessException {
    SurfaceViewAccess.callbacks.set(view, callbacks);
  }

  public static void setHolder(SurfaceView view, SurfaceHolder holder)
        throws IllegalAccessException {
    SurfaceViewAccess.holder.set(view, holder);
  }

  /**
   * Rethrows any throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
        throws T {
    // The cast to T is erased at run time, so the original throwable propagates whatever its
    // checked type.
    throw (T) thrown;
  }
}
