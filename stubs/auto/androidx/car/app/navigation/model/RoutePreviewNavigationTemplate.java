// Stand-in for androidx.car.app.navigation.model.RoutePreviewNavigationTemplate (Car App Library,
// not on Maven Central): route candidates beside the map, with the action that starts guidance.
package androidx.car.app.navigation.model;

import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Template;

public final class RoutePreviewNavigationTemplate implements Template {
    private Action mHeaderAction;
    private CharSequence mTitle;
    private ActionStrip mActionStrip;
    private ActionStrip mMapActionStrip;
    private PanModeListener mPanModeListener;
    private ItemList mItemList;
    private Action mNavigateAction;

    public CharSequence getTitle() { return mTitle; }

    public ActionStrip getActionStrip() { return mActionStrip; }

    public ItemList getItemList() { return mItemList; }

    public Action getNavigateAction() { return mNavigateAction; }

    public static final class Builder {
        private final RoutePreviewNavigationTemplate mTemplate = new RoutePreviewNavigationTemplate();

        public Builder setHeaderAction(Action action) { mTemplate.mHeaderAction = action; return this; }

        public Builder setTitle(CharSequence title) { mTemplate.mTitle = title; return this; }

        public Builder setActionStrip(ActionStrip strip) { mTemplate.mActionStrip = strip; return this; }

        public Builder setMapActionStrip(ActionStrip strip) { mTemplate.mMapActionStrip = strip; return this; }

        public Builder setPanModeListener(PanModeListener listener) { mTemplate.mPanModeListener = listener; return this; }

        public Builder setItemList(ItemList list) { mTemplate.mItemList = list; return this; }

        public Builder setNavigateAction(Action action) { mTemplate.mNavigateAction = action; return this; }

        /**
         * Nothing is checked here, whereas the library throws IllegalStateException when a route
         * list is set without a navigate action, or without a selection listener on that list.
         */
        public RoutePreviewNavigationTemplate build() { return mTemplate; }
    }
}
