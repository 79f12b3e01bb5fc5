/*
 * Shows a searchable list of places fetched from the custom "android_auto_api" call under the
 * given api name. startFilled first runs an empty search and pushes the screen with whatever came
 * back. A failed or empty result opens the screen in its loading state, which searches again. Each
 * changed or submitted query re-runs the search and invalidates the screen, so onGetTemplate
 * rebuilds the list from mPlaces, capped at the car's list limit.
 */
package hr.zalritro.plugins.android_auto;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;

import app.navigation.Place;

import java.util.ArrayList;

public class PlacesScreen extends Screen {
    private static final String TAG = "PlacesScreen";
    /**
     * Last query sent; it starts empty to match the search that startFilled runs.
     */
    private String mSearchText = "";
    private final String mNothingFound;
    private final String mSearchHint;
    private final Utils.OnPlaceClicked mShowAlternatives;
    private final int mMaxItems;
    private final String mApiName;
    /**
     * Null means not loaded yet; the constructor stores an empty list as null, so the screen shows
     * its loading state.
     */
    private ArrayList<Place> mPlaces;

    private PlacesScreen(@NonNull CarContext ctx, String apiName, String searchHint, String nothingFound, ArrayList<Place> places) {
        super(ctx);
        mPlaces = (places == null || places.size() == 0) ? null : places;
        this.mNothingFound = nothingFound;
        this.mSearchHint = searchHint;
        this.mShowAlternatives = Utils.showAlternatives(this);
        this.mApiName = apiName;
        // The car's maximum list length; onGetTemplate never adds more rows than this.
        this.mMaxItems = getCarContext().getCarService(ConstraintManager.class).getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST);
    }

    /**
     * mPlaces is replaced and refresh runs only on status 0; on failure the old list stays and the
     * screen is not invalidated.
     */
    private void repeatSearch(Runnable refresh) {
        Utils.api().callCustomApi("android_auto_api", (status, result) -> {
            if (status == 0) {
                mPlaces = Utils.placesFromJson((String) result);
                refresh.run();
            }
        }, mApiName, mSearchText);
    }

    static void startFilled(Screen parentScreen, String pluginName, String searchHint, String nothingFound) {
        Utils.api().callCustomApi("android_auto_api", (status, result) -> {
            ArrayList<Place> places = null;
            if (status == 0) {
                places = Utils.placesFromJson((String)result);
            }
            // Pushed even when the call failed, so the screen opens in its loading state.
            parentScreen.getScreenManager().push(new PlacesScreen(parentScreen.getCarContext(), pluginName, searchHint, nothingFound, places));
        }, pluginName, "");
    }

    private final SearchTemplate.SearchCallback mSearchListener = new SearchTemplate.SearchCallback() {
        @Override
        public void onSearchTextChanged(@NonNull String searchText) {
            // Skips re-querying when the text has not changed.
            if (searchText.equals(mSearchText)) return;
            mSearchText = searchText;
            repeatSearch(()-> invalidate());
        }

        @Override
        public void onSearchSubmitted(@NonNull String searchText) {
            // Submitting always re-queries, even with unchanged text.
            mSearchText = searchText;
            repeatSearch(()-> invalidate());
        }
    };

    @NonNull
    @Override
    public Template onGetTemplate() {
        ItemList.Builder builder = new ItemList.Builder();
        builder.setNoItemsMessage(mNothingFound);
        if (mPlaces != null) {
            Log.d("PlacesScreen", "PlacesScreen - has places");
            // Capped at the car limit, e.g. a limit of 6 with 20 places gives 6 rows.
            for(int i = 0; i < Math.min(mMaxItems, mPlaces.size()); i++) {
                builder.addItem(Utils.placeItem(mPlaces.get(i), mShowAlternatives).build());
            }
            return new SearchTemplate.Builder(mSearchListener)
                    .setSearchHint(mSearchHint)
                    .setHeaderAction(Action.BACK)
                    .setShowKeyboardByDefault(false)
                    .setItemList(builder.build())
                    .build();
        } else {
            // Starts a search whose success invalidates the screen, so the list then replaces this
            // loading template.
            repeatSearch(this::invalidate);
            return new SearchTemplate.Builder(mSearchListener).setSearchHint(mSearchHint)
                    .setShowKeyboardByDefault(false)
                    .setLoading(true)
                    .setHeaderAction(Action.BACK).build();
        }
    }
}
