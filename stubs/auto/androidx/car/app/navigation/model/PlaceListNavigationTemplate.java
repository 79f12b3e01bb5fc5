// Stand-in for androidx.car.app.navigation.model.PlaceListNavigationTemplate (Car App Library, not
// on Maven Central): a list of places beside the map.
package androidx.car.app.navigation.model;

import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.OnContentRefreshListener;
import androidx.car.app.model.Template;

public final class PlaceListNavigationTemplate implements Template {
    private boolean mLoading;
    private Action mHeaderAction;
    private CharSequence mTitle;
    private ActionStrip mActionStrip;
    private ActionStrip mMapActionStrip;
    private OnContentRefreshListener mOnContentRefreshListener;
    private PanModeListener mPanModeListener;
    private ItemList mItemList;

    public boolean isLoading() { return mLoading; }

    public CharSequence getTitle() { return mTitle; }

    public ActionStrip getActionStrip() { return mActionStrip; }

    public ItemList getItemList() { return mItemList; }

    public static final class Builder {
        private final PlaceListNavigationTemplate mTemplate = new PlaceListNavigationTemplate();

        public Builder setLoading(boolean loading) { mTemplate.mLoading = loading; return this; }

        public Builder setHeaderAction(Action action) { mTemplate.mHeaderAction = action; return this; }

        public Builder setTitle(CharSequence title) { mTemplate.mTitle = title; return this; }

        public Builder setActionStrip(ActionStrip strip) { mTemplate.mActionStrip = strip; return this; }

        public Builder setMapActionStrip(ActionStrip strip) { mTemplate.mMapActionStrip = strip; return this; }

        public Builder setOnContentRefreshListener(OnContentRefreshListener listener) { mTemplate.mOnContentRefreshListener = listener; return this; }

        public Builder setPanModeListener(PanModeListener listener) { mTemplate.mPanModeListener = listener; return this; }

        public Builder setItemList(ItemList list) { mTemplate.mItemList = list; return this; }

        /**
         * Nothing is checked here, whereas the library throws IllegalStateException when loading
         * and an item list are both set, or when neither is.
         */
        public PlaceListNavigationTemplate build() { return mTemplate; }
    }
}
