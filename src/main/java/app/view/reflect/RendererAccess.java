/*
 * Caches the private mRenderer field of GLSurfaceView so a view's renderer can be read or
 * replaced. Until initRendererField succeeds, or for a null view, getRenderer returns null and
 * setRenderer does nothing.
 */
package app.view.reflect;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Field;

public abstract class RendererAccess {

  private static Field rendererField;

  public static GLSurfaceView.Renderer getRenderer(GLSurfaceView view)
        throws IllegalAccessException {
    return rendererField != null && view != null
          ? (GLSurfaceView.Renderer) rendererField.get(view)
          : null;
  }

  public static void initRendererField() throws NoSuchFieldException {
    Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
    field.setAccessible(true);
    // Assigned only after setAccessible succeeds, so a failed lookup leaves the cached field null.
    rendererField = field;
  }

  public static boolean isRendererMissing() {
    return rendererField == null;
  }

  public static void setRenderer(GLSurfaceView view,
        GLSurfaceView.Renderer renderer) throws IllegalAccessException {
    if (rendererField != null && view != null) {
      rendererField.set(view, renderer);
    }
  }
}
