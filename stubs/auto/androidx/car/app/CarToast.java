// Stand-in for androidx.car.app.CarToast (Car App Library, not on Maven Central): a short message
// on the car screen; with no host, it is logged.
package androidx.car.app;

import android.util.Log;

public class CarToast {
    public static final int LENGTH_SHORT = 0;
    private final CharSequence mText;

    private CarToast(CharSequence text) {
        mText = text;
    }

    public static CarToast makeText(CarContext carContext, CharSequence text, int duration) {
        return new CarToast(text);
    }

    public void show() {
        Log.i("CarToast", String.valueOf(mText));
    }
}
