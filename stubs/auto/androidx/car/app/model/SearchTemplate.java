// Stand-in for androidx.car.app.model.SearchTemplate (Car App Library, not on Maven Central): a
// search box with a result list; the host calls the callback as the user types or submits.
package androidx.car.app.model;

public final class SearchTemplate implements Template {
    public interface SearchCallback {
        default void onSearchTextChanged(String searchText) {}

        default void onSearchSubmitted(String searchText) {}
    }

    private final SearchCallback mSearchCallback;
    private CharSequence mSearchHint;
    private CharSequence mInitialSearchText;
    private boolean mShowKeyboardByDefault = true;
    private Action mHeaderAction;
    private boolean mLoading;
    private ItemList mItemList;
    private ActionStrip mActionStrip;

    private SearchTemplate(SearchCallback callback) {
        mSearchCallback = callback;
    }

    public SearchCallback getSearchCallback() { return mSearchCallback; }

    public boolean isLoading() { return mLoading; }

    public ItemList getItemList() { return mItemList; }

    public ActionStrip getActionStrip() { return mActionStrip; }

    public static final class Builder {
        private final SearchTemplate mTemplate;

        public Builder(SearchCallback callback) { mTemplate = new SearchTemplate(callback); }

        public Builder setSearchHint(CharSequence hint) { mTemplate.mSearchHint = hint; return this; }

        public Builder setInitialSearchText(CharSequence text) { mTemplate.mInitialSearchText = text; return this; }

        public Builder setShowKeyboardByDefault(boolean show) { mTemplate.mShowKeyboardByDefault = show; return this; }

        public Builder setHeaderAction(Action action) { mTemplate.mHeaderAction = action; return this; }

        public Builder setLoading(boolean loading) { mTemplate.mLoading = loading; return this; }

        public Builder setItemList(ItemList list) { mTemplate.mItemList = list; return this; }

        public Builder setActionStrip(ActionStrip strip) { mTemplate.mActionStrip = strip; return this; }

        /**
         * Nothing is checked here, whereas the library throws IllegalStateException when the
         * template is loading and an item list is also set.
         */
        public SearchTemplate build() { return mTemplate; }
    }
}
