/*
 * Shows a single image downloaded from a URL, as the image form of PlayerControl. load starts an
 * AsyncTask that decodes the bitmap off the main thread. On the main thread, it then shows the
 * image and sets status to 2, or clears the image and sets 4 on failure. Status is 1 while loading
 * and 0 after a cancel. The view starts invisible, and only the back key is forwarded to
 * ScreenData with its screenId.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

class ImageOverlayView extends AppCompatImageView implements PlayerControl {
    private ImageLoadTask loadTask;
    public int status = 0;
    public long screenId;

    public ImageOverlayView(Context context, long screenId) {
        super(context);
        setVisibility(INVISIBLE);
        this.screenId = screenId;
    }

    @Override
    public void load(String url) {
        // A new download starts only when no task exists, or the last one finished or was
        // cancelled. A load call during a running download is ignored, even for a different URL.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED || loadTask.isCancelled()) {
            status = 1;
            loadTask = new ImageLoadTask(this);
            loadTask.execute(url);
        }
    }

    @Override
    public void hide() {
        // Unlike stop, hide keeps the current image and only makes the view invisible.
        if (loadTask != null)
            loadTask.cancel(true);
        setVisibility(INVISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return ScreenData.sendKeyDown(screenId, keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return ScreenData.sendKeyUp(screenId, keyCode, event);
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void pause() {
        // not implemented
    }

    @Override
    public void rewind() {
        // not implemented
    }

    @Override
    public void play() {
        // not implemented
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public int status() {
        return status;
    }

    @Override
    public void stop() {
        // stop clears the image but leaves visibility unchanged.
        if (loadTask != null)
            loadTask.cancel(true);
        setImageDrawable(null);
    }

    private static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * A weak reference lets the view be collected while a download runs; the callbacks then
         * return early.
         */
        final WeakReference<ImageOverlayView> viewRef;

        public ImageLoadTask(ImageOverlayView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            return decodeBitmap(urls);
        }

        /**
         * Any failure to open or read the URL is logged and gives null. BitmapFactory also returns
         * null for data it cannot decode, so both cases end in status 4.
         */
        protected Bitmap decodeBitmap(String... urls) {
            String url = urls[0];
            Bitmap bitmap;
            try {
                URL imageUrl = new URL(url);
                try (InputStream in = imageUrl.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                DiagnosticLog.info(this, "Error loading image", e);
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        protected void onCancelled() {
            ImageOverlayView view = viewRef.get();
            if (view == null) return;
            view.status = 0;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onImageDecoded(bitmap);
        }

        protected void onImageDecoded(Bitmap bitmap) {
            ImageOverlayView view = viewRef.get();
            if (view == null) return;

            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                view.show();
                view.status = 2;
            } else {
                view.setImageDrawable(null);
                view.status = 4;
            }
        }
    }
}
