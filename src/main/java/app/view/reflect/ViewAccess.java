/*
 * Opens private View members by reflection: the mPrivateFlags field, looked up once at class load,
 * and the listener-info accessor with its touch-listener field, looked up only when
 * initListenerAccess is called. The flag getter and setter assume the field was found, which
 * isPrivateFlagsMissing reports. getOnTouchListener returns null until initListenerAccess has set
 * both handles.
 */
package app.view.reflect;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class to access View fields and invoke methods that
 * are private instead, and cannot be accessed easily.
 */
public abstract class ViewAccess {

  private static final Field privateFlagsField;
  private static Method listenerInfoMethod;
  private static Field touchListenerField;

  static {
    // Any failure here is swallowed and leaves privateFlagsField null rather than failing class
    // loading.
    Field fld = null;
    try {
      Class clazz = Class.forName("android.view.View");
      Field private_flags =
            clazz.getDeclaredField("mPrivateFlags");
      private_flags.setAccessible(true);
      fld = private_flags;
    } catch (Exception e) {
    }
    privateFlagsField = fld;
  }

  public static int getPrivateFlags(View view) throws IllegalAccessException {
    // Field.get boxes the int flag field, so the result is cast to Integer and unboxed.
    return (Integer) privateFlagsField.get(view);
  }

  public static void initListenerAccess() throws ClassNotFoundException,
        NoSuchFieldException, NoSuchMethodException {
    Class<?> viewType = Class.forName("android.view.View");
    // If the later field lookup fails, this method handle stays set while touchListenerField stays
    // null, which the double check in getOnTouchListener covers.
    listenerInfoMethod = viewType.getDeclaredMethod("getListenerInfo", null);
    listenerInfoMethod.setAccessible(true);

    Class<?> listenerInfoType = Class.forName("android.view.View$ListenerInfo");
    touchListenerField = listenerInfoType.getDeclaredField("mOnTouchListener");
    touchListenerField.setAccessible(true);
  }

  public static View.OnTouchListener getOnTouchListener(View view)
        throws IllegalAccessException, InvocationTargetException {
    Method method = listenerInfoMethod;
    View.OnTouchListener touchListener = null;
    if (method != null && touchListenerField != null) {
      Object listenerInfo =
            method.invoke(view, null);

      Object listener =
            touchListenerField.get(listenerInfo);
      // instanceof also rejects null, so a view with no touch listener yields null.
      if (listener instanceof View.OnTouchListener) {
        touchListener = (View.OnTouchListener) listener;
      }
    }
    return touchListener;
  }

  public static boolean isPrivateFlagsMissing() {
    return privateFlagsField == null;
  }

  public static void setPrivateFlags(View view, int flags) throws IllegalAccessException {
    privateFlagsField.set(view, flags);
  }
}
