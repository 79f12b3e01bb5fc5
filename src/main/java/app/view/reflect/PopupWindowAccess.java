/*
 * Reads non-public PopupWindow state by reflection: the anchor view the popup holds through a weak
 * reference, and the PopupWindow that encloses a given inner-class view.
 */
package app.view.reflect;

import android.view.View;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public abstract class PopupWindowAccess {

  public static View getAnchor(PopupWindow popup)
        throws IllegalAccessException, NoSuchFieldException {
    Field field = popup.getClass().getDeclaredField("mAnchor");
    field.setAccessible(true);
    // The referent is null once the anchor view has been garbage collected.
    return (View) ((WeakReference) field.get(popup)).get();
  }

  public static PopupWindow getPopupWindow(View root)
        throws IllegalAccessException, NoSuchFieldException {
    // this$0 holds the enclosing instance of an inner-class object, so root must be an instance of
    // a class nested in PopupWindow.
    Field window = root.getClass().getDeclaredField("this$0");
    window.setAccessible(true);
    return (PopupWindow) window.get(root);
  }
}
