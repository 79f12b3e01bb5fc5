// Stand-in for androidx.car.app.model.ParkedOnlyOnClickListener (Car App Library, not on Maven
// Central): the host lets the click through only while the car is parked, as the stand-in host
// always is.
package androidx.car.app.model;

public final class ParkedOnlyOnClickListener implements OnClickListener {
    private final OnClickListener mListener;

    private ParkedOnlyOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    public static ParkedOnlyOnClickListener create(OnClickListener listener) {
        return new ParkedOnlyOnClickListener(listener);
    }

    @Override
    public void onClick() {
        mListener.onClick();
    }
}
