// Stand-in for androidx.car.app.model.GridTemplate (Car App Library, not on Maven Central): a grid
// of tiles.
package androidx.car.app.model;

public final class GridTemplate implements Template {
    private Action mHeaderAction;
    private CharSequence mTitle;
    private ItemList mSingleList;
    private ActionStrip mActionStrip;

    public CharSequence getTitle() { return mTitle; }

    public ItemList getSingleList() { return mSingleList; }

    public ActionStrip getActionStrip() { return mActionStrip; }

    public static final class Builder {
        private final GridTemplate mTemplate = new GridTemplate();

        public Builder setHeaderAction(Action action) { mTemplate.mHeaderAction = action; return this; }

        public Builder setTitle(CharSequence title) { mTemplate.mTitle = title; return this; }

        public Builder setSingleList(ItemList list) { mTemplate.mSingleList = list; return this; }

        public Builder setActionStrip(ActionStrip strip) { mTemplate.mActionStrip = strip; return this; }

        /**
         * Builds with no checks. The library throws IllegalStateException when neither an item
         * list nor loading is set.
         */
        public GridTemplate build() { return mTemplate; }
    }
}
