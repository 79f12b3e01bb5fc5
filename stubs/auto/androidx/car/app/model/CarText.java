// Stand-in for androidx.car.app.model.CarText (Car App Library, not on Maven Central): a text for
// the host.
package androidx.car.app.model;

public final class CarText {
    private final String mText;

    private CarText(CharSequence text) {
        mText = text.toString();
    }

    public static CarText create(CharSequence text) {
        return new CarText(text);
    }

    @Override
    public String toString() { return mText; }
}
