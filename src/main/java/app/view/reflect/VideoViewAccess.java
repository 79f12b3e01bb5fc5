/*
 * Reads private VideoView, MediaController and SurfaceView fields by reflection: the controller's
 * decor view, requested pixel format, video size, URI and surface-holder callback. Each call looks
 * up and opens its field anew with no caching, so a missing field raises NoSuchFieldException on
 * every call.
 */
package app.view.reflect;

import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.lang.reflect.Field;

public abstract class VideoViewAccess {

  public static View getMediaControllerDecor(VideoView videoView)
        throws IllegalAccessException, NoSuchFieldException {
    Field media = VideoView.class.getDeclaredField("mMediaController");
    media.setAccessible(true);
    Field decor = MediaController.class.getDeclaredField("mDecor");
    decor.setAccessible(true);
    // Two reads: first the view's media controller, then that controller's decor; if no controller
    // is attached, the second read gets a null instance and throws NullPointerException.
    return (View) decor.get((MediaController) media.get(videoView));
  }

  public static int getRequestedFormat(VideoView videoView)
        throws IllegalAccessException, NoSuchFieldException {
    // The field is declared on SurfaceView, the superclass of VideoView, so it is looked up there
    // and read from the VideoView instance.
    Field field = SurfaceView.class.getDeclaredField("mRequestedFormat");
    field.setAccessible(true);
    return field.getInt(videoView);
  }

  public static int getVideoHeight(VideoView videoView)
        throws IllegalAccessException, NoSuchFieldException {
    Field field = VideoView.class.getDeclaredField("mVideoHeight");
    field.setAccessible(true);
    return field.getInt(videoView);
  }

  public static Uri getUri(VideoView videoView)
        throws IllegalAccessException, NoSuchFieldException {
    Field field = VideoView.class.getDeclaredField("mUri");
    field.setAccessible(true);
    return (Uri) field.get(videoView);
  }

  public static int getVideoWidth(VideoView videoView)
        throws IllegalAccessException, NoSuchFieldException {
    Field field = VideoView.class.getDeclaredField("mVideoWidth");
    field.setAccessible(true);
    return field.getInt(videoView);
  }

  public static SurfaceHolder.Callback getSurfaceCallback(VideoView videoView)
        throws IllegalAccessException, NoSuchFieldException {
    Field field = VideoView.class.getDeclaredField("mSHCallback");
    field.setAccessible(true);
    return (SurfaceHolder.Callback) field.get(videoView);
  }
}
