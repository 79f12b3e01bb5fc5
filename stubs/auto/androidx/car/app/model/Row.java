// Stand-in for androidx.car.app.model.Row (Car App Library, not on Maven Central): a list row;
// keeps what its builder is given.
package androidx.car.app.model;

import java.util.ArrayList;
import java.util.List;

public final class Row implements Item {
    private CharSequence mTitle;
    private final List<CharSequence> mTexts = new ArrayList<>();
    private CarIcon mImage;
    private boolean mBrowsable;
    private OnClickListener mOnClickListener;
    private Metadata mMetadata;
    private Toggle mToggle;

    public CharSequence getTitle() { return mTitle; }

    public List<CharSequence> getTexts() { return mTexts; }

    public OnClickListener getOnClickListener() { return mOnClickListener; }

    public Toggle getToggle() { return mToggle; }

    public static final class Builder {
        private final Row mRow = new Row();

        public Builder setTitle(CharSequence title) { mRow.mTitle = title; return this; }

        public Builder addText(CharSequence text) { mRow.mTexts.add(text); return this; }

        public Builder setImage(CarIcon image) { mRow.mImage = image; return this; }

        public Builder setBrowsable(boolean browsable) { mRow.mBrowsable = browsable; return this; }

        public Builder setOnClickListener(OnClickListener listener) { mRow.mOnClickListener = listener; return this; }

        public Builder setMetadata(Metadata metadata) { mRow.mMetadata = metadata; return this; }

        public Builder setToggle(Toggle toggle) { mRow.mToggle = toggle; return this; }

        /**
         * Nothing is checked here, whereas the library throws IllegalStateException when no title
         * is set, or when a row has both a toggle and a click listener.
         */
        public Row build() { return mRow; }
    }
}
