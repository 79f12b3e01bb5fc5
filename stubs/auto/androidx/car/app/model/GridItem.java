// Stand-in for androidx.car.app.model.GridItem (Car App Library, not on Maven Central): a tile of a
// grid; keeps what its builder is given.
package androidx.car.app.model;

public final class GridItem implements Item {
    private CharSequence mTitle;
    private CarIcon mImage;
    private OnClickListener mOnClickListener;

    public CharSequence getTitle() { return mTitle; }

    public OnClickListener getOnClickListener() { return mOnClickListener; }

    public static final class Builder {
        private final GridItem mItem = new GridItem();

        public Builder setTitle(CharSequence title) { mItem.mTitle = title; return this; }

        public Builder setImage(CarIcon image) { mItem.mImage = image; return this; }

        public Builder setOnClickListener(OnClickListener listener) { mItem.mOnClickListener = listener; return this; }

        public GridItem build() { return mItem; }
    }
}
