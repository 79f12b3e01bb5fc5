/*
 * Reflectively invokes the non-public getMap method of a MediaFormat and returns its result as a
 * raw Map.
 */
package app.view.reflect;

import android.media.MediaFormat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class MediaFormatAccess {

  public static Map getMap(MediaFormat mediaFormat)
        throws IllegalAccessException, NoSuchMethodException,
        InvocationTargetException {
    // getDeclaredMethod searches only the object's runtime class, not methods it inherits.
    Method method = mediaFormat.getClass().getDeclaredMethod("getMap");
    method.setAccessible(true);
    return (Map) method.invoke(mediaFormat);
  }
}
