/*
 * Caches the private mChildrenCount field of ViewGroup so a group's child count can be
 * overwritten; the handle is kept only when both mChildren and mChildrenCount are found and
 * opened.
 */
package app.view.reflect;

import android.view.ViewGroup;

import java.lang.reflect.Field;

public abstract class ViewGroupAccess {

  private static final Field childrenCountField;

  static {
    Field fld = null;
    try {
      Class clazz = Class.forName("android.view.ViewGroup");
      Field children = clazz.getDeclaredField("mChildren");
      Field count = clazz.getDeclaredField("mChildrenCount");
      children.setAccessible(true);
      count.setAccessible(true);
      fld = count;
    } catch (Exception e) {
    }
    childrenCountField = fld;
  }

  public static boolean isChildrenCountMissing() {
    return childrenCountField == null;
  }

  public static boolean setChildrenCount(ViewGroup viewGroup, int count, int value)
        throws IllegalAccessException {
    // Writes value only when count is positive and the field exists, returning whether it wrote;
    // count 0 leaves the group untouched and returns false.
    if (count > 0 && childrenCountField != null) {
      childrenCountField.setInt(viewGroup, value);
      return true;
    }
    return false;
  }
}
