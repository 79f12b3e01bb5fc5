// Stand-in for androidx.car.app.model.ListTemplate (Car App Library, not on Maven Central): a list
// of rows.
package androidx.car.app.model;

public final class ListTemplate implements Template {
    private Action mHeaderAction;
    private CharSequence mTitle;
    private ItemList mSingleList;
    private ActionStrip mActionStrip;

    public CharSequence getTitle() { return mTitle; }

    public ItemList getSingleList() { return mSingleList; }

    public ActionStrip getActionStrip() { return mActionStrip; }

    public static final class Builder {
        private final ListTemplate mTemplate = new ListTemplate();

        public Builder setHeaderAction(Action action) { mTemplate.mHeaderAction = action; return this; }

        public Builder setTitle(CharSequence title) { mTemplate.mTitle = title; return this; }

        public Builder setSingleList(ItemList list) { mTemplate.mSingleList = list; return this; }

        public Builder setActionStrip(ActionStrip strip) { mTemplate.mActionStrip = strip; return this; }

        /**
         * Nothing is checked here, whereas the library throws IllegalStateException when a
         * template that is not loading has no list.
         */
        public ListTemplate build() { return mTemplate; }
    }
}
