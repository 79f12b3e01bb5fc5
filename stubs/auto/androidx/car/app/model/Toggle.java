// Stand-in for androidx.car.app.model.Toggle (Car App Library, not on Maven Central): an on/off
// switch of a row.
package androidx.car.app.model;

public final class Toggle {
    public interface OnCheckedChangeListener {
        void onCheckedChange(boolean isChecked);
    }

    private final OnCheckedChangeListener mListener;
    private boolean mChecked;

    private Toggle(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    public boolean isChecked() { return mChecked; }

    public OnCheckedChangeListener getOnCheckedChangeListener() { return mListener; }

    public static final class Builder {
        private final Toggle mToggle;

        public Builder(OnCheckedChangeListener listener) { mToggle = new Toggle(listener); }

        public Builder setChecked(boolean checked) { mToggle.mChecked = checked; return this; }

        public Toggle build() { return mToggle; }
    }
}
