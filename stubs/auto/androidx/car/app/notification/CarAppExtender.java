// Stand-in for androidx.car.app.notification.CarAppExtender (Car App Library, not on Maven
// Central): what a notification shows on the car screen, kept in the notification's extras where
// the host reads it.
package androidx.car.app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public final class CarAppExtender implements NotificationCompat.Extender {
    private static final String EXTENSIONS = "androidx.car.app.EXTENSIONS";
    private final Bundle mData;

    private CarAppExtender(Bundle data) {
        mData = data;
    }

    /** Reads the car part back from a posted notification, as the host does. */
    public CarAppExtender(Notification notification) {
        Bundle data = NotificationCompat.getExtras(notification).getBundle(EXTENSIONS);
        mData = data != null ? data : new Bundle();
    }

    @Override
    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
        builder.getExtras().putBundle(EXTENSIONS, mData);
        return builder;
    }

    public CharSequence getContentTitle() { return mData.getCharSequence("content_title"); }

    public static final class Builder {
        private final Bundle mData = new Bundle();

        public Builder setLargeIcon(Bitmap icon) { mData.putParcelable("large_icon", icon); return this; }

        public Builder setContentText(CharSequence text) { mData.putCharSequence("content_text", text); return this; }

        public Builder setContentTitle(CharSequence title) { mData.putCharSequence("content_title", title); return this; }

        public Builder setContentIntent(PendingIntent intent) { mData.putParcelable("content_intent", intent); return this; }

        public Builder setImportance(int importance) { mData.putInt("importance", importance); return this; }

        public CarAppExtender build() { return new CarAppExtender(mData); }
    }
}
