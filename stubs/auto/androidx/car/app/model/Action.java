// Stand-in for androidx.car.app.model.Action (Car App Library, not on Maven Central): a button;
// keeps what its builder is given.
package androidx.car.app.model;

public final class Action {
    public static final Action APP_ICON = new Action();
    public static final Action BACK = new Action();
    public static final Action PAN = new Action();

    private CharSequence mTitle;
    private CarIcon mIcon;
    private OnClickListener mOnClickListener;

    public CharSequence getTitle() { return mTitle; }

    public OnClickListener getOnClickListener() { return mOnClickListener; }

    public static final class Builder {
        private final Action mAction = new Action();

        public Builder setTitle(CharSequence title) { mAction.mTitle = title; return this; }

        public Builder setIcon(CarIcon icon) { mAction.mIcon = icon; return this; }

        public Builder setOnClickListener(OnClickListener listener) { mAction.mOnClickListener = listener; return this; }

        /**
         * Returns the one instance that this builder fills, so setters called after build still
         * change it. The library's build makes a new Action instead.
         */
        public Action build() { return mAction; }
    }
}
