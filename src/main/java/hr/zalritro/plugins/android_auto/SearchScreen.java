/*
 * A search screen that shows either a list of recent places or live search results, optionally
 * narrowed by a chosen category. Each render is driven by the fields mLoading, mIncPlaces,
 * mRecentPlaces, mSearchText and mCategory. A render may start an API call through the custom
 * android_auto_api channel. That call's callback updates the fields and calls invalidate, which
 * triggers another render. Text changes, submits and category changes all funnel into
 * repeatSearch, which sends the current text together with the category type. The number of rows
 * shown is capped by the car's list content limit.
 */
package hr.zalritro.plugins.android_auto;

import static hr.zalritro.plugins.android_auto.Utils.*;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;

import app.navigation.Place;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchScreen extends Screen {
    private static final String TAG="SearchScreen";
    private final String mSearchHint;
    /**
     * Handler for taps on place rows; when the caller passes none, showAlternatives(this) is used
     * instead.
     */
    private final Utils.OnPlaceClicked mOnPlaceClicked;
    private String mSearchText;
    private final int mMaxItems;

    /**
     * Latest search results; null means no search result is held yet, which makes the next render
     * start a search if there is text.
     */
    private ArrayList<Place> mIncPlaces = null;
    /**
     * Recent places loaded once by fetchRecents; null until that call has parsed a response.
     */
    private ArrayList<Place> mRecentPlaces = null;
    /**
     * Search text from history, shown as an extra first row among the recents.
     */
    private String mHistoryItem;

    /**
     * Starts true so the first render shows a loading state and starts fetching recents.
     */
    private boolean mLoading = true;
    private Utils.CategoryEntry mCategory;

    public SearchScreen(@NonNull CarContext carContext, String searchHint, @NonNull  String searchText) {
        this(carContext, searchHint, searchText, null);
    }

    public SearchScreen(@NonNull CarContext carContext, String searchHint, @NonNull  String searchText, Utils.OnPlaceClicked onPlaceClicked) {
        super(carContext);
        this.mSearchHint = searchHint != null ? expandMacro(searchHint) : "";
        this.mSearchText = searchText;
        this.mOnPlaceClicked = onPlaceClicked != null ? onPlaceClicked : showAlternatives(this);

        ConstraintManager cm = carContext.getCarService(ConstraintManager.class);
        // The car's list size limit, used to cap both the results and the recents lists.
        mMaxItems = cm.getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST);
    }

    /**
     * Opens the category picker and reacts to its result: a new category reruns the search, and a
     * null result clears the category. The result is compared by reference, so picking the same
     * entry again does nothing.
     */
    private void chooseCategory() {
        getScreenManager().pushForResult(new CategoriesScreen(getCarContext()), o -> {
            Utils.CategoryEntry r = o == null ? null : (Utils.CategoryEntry) o;
            if (mCategory == r) return;
            Log.d(TAG, "chooseCategory");
            if (r != null) onCategoryClicked(r);
            else clearCategory();
        });
    }

    private void clearCategory() {
        if (mSearchText.isEmpty()) {
            // without search text there is nothing left to search for, so just drop the results
            mCategory = null;
            mIncPlaces = null;
            invalidate();
        } else {
            // With text present, a null category reruns the search without a category filter.
            onCategoryClicked(null);
        }
    }

    /**
     * Category type sent with each search; 0 stands for no category.
     */
    private int currentType() {
        return mCategory == null ? 0 : mCategory.cat;
    }

    /**
     * Requests recents and the history text. On a JSON parse error it logs and returns, leaving
     * mLoading unchanged. Place entries that fail to parse are skipped, so one bad entry does not
     * drop the rest.
     */
    private void fetchRecents() {
        api().callCustomApi("android_auto_api", (status, data) -> {
            JSONObject json;
            JSONArray p;
            try {
                json = new JSONObject((String) data);
            } catch (JSONException e) {
                Log.e(TAG, "showPlaces", e);
                return;
            }
            mHistoryItem = json.optString("history");
            mRecentPlaces = new ArrayList<>();
            p = json.optJSONArray("places");
            if (p != null) {
                for (int i = 0; i < p.length(); ++i) try {
                    JSONObject t = p.getJSONObject(i);
                    mRecentPlaces.add(Place.fromJson(t));
                } catch (JSONException ignored) {}
            }
            mLoading = false;
            invalidate();
        }, "get_recents");
    }

    /**
     * The history row, when present, uses one slot of the limit; for example, with a limit of 6
     * and a history text, at most 5 recent places follow it.
     */
    private void fillRecents(SearchTemplate.Builder stb, ItemList.Builder itemList) {
        int maxNum = mMaxItems;
        final String hitem = mHistoryItem;
        if (hitem != null && !hitem.isEmpty()) {
            itemList.addItem(new Row.Builder().setTitle(mHistoryItem)
                    .setImage(getIcon("icon.svg#find", "url(style.svg#search-history)"))
                    .setOnClickListener(() -> {
                        // Tapping the history row copies its text into the search field state and
                        // runs that search.
                        mSearchText = mHistoryItem;
                        repeatSearch(this::invalidate);
                    }).build());
            maxNum--;
        }
        for (int idx = 0; idx < Math.min(maxNum, mRecentPlaces.size()); idx++){
            itemList.addItem(placeItem(mRecentPlaces.get(idx), this::onPlaceClicked).build());
        }
        stb.setItemList(itemList.build());
    }

    /**
     * Shows at most mMaxItems results; an empty list makes the no-results message appear.
     */
    private void fillResults(SearchTemplate.Builder stb, ItemList.Builder itemList) {
        for (int idx=0; idx < Math.min(mMaxItems, mIncPlaces.size()); idx++) {
            itemList.addItem(placeItem(mIncPlaces.get(idx), this::onPlaceClicked).build());
        }
        stb.setItemList(itemList.build());
    }

    private void onCategoryClicked(Utils.CategoryEntry cat) {
        mCategory = cat;
        repeatSearch(this::invalidate);
    }

    private void onPlaceClicked(Place p) {
        mOnPlaceClicked.onClicked(p);
    }

    private final SearchTemplate.SearchCallback mSearchListener =
        new SearchTemplate.SearchCallback() {
            @Override
            public void onSearchTextChanged(@NonNull String searchText) {
                // Only changed text triggers a new search, so repeated callbacks with the same
                // text do not send duplicate requests.
                if (!searchText.equals(mSearchText)) {
                    mSearchText = searchText;
                    repeatSearch(SearchScreen.this::invalidate);
                }
            }
        @Override
        public void onSearchSubmitted(@NonNull String searchText) {
            mSearchText = searchText;
            // Clearing the old results before searching again keeps stale results from showing
            // while the new search runs.
            mIncPlaces = null;
            repeatSearch(SearchScreen.this::invalidate);
        }
    };

    /**
     * Marks the screen as loading and sends a search for the current text and category. Results
     * are stored and and_then runs only when status is 0.
     */
    private void repeatSearch(Runnable and_then) {
        mLoading = true;
        api().callCustomApi("android_auto_api", (status, data)-> {
            mLoading = false;
            if (status == 0) {
                mIncPlaces = placesFromJson((String) data);
                and_then.run();
            }
        }, "search", mSearchText, currentType());
    }

    @NonNull
    @Override
    public Template onGetTemplate() {

        SearchTemplate.Builder stb = new SearchTemplate.Builder(mSearchListener)
                .setSearchHint(mSearchHint)
                .setInitialSearchText(mSearchText)
                .setShowKeyboardByDefault(false)
                .setHeaderAction(Action.BACK);

        ItemList.Builder itemList = new ItemList.Builder();
        itemList.setNoItemsMessage(expandMacro("#search-no-results"));

        // Exactly one of four states is rendered: loading (fetching recents the first time), a
        // pending search for text that has no results yet, the results, or the recents.
        if (mLoading) {
            stb.setLoading(true);
            if (mRecentPlaces == null) fetchRecents();
        } else if (mIncPlaces == null && !mSearchText.isEmpty()) {
            repeatSearch(this::invalidate);
        } else if (mIncPlaces != null && (mIncPlaces.size() != 0 || !mSearchText.isEmpty())) {
            fillResults(stb, itemList);
        } else if (mRecentPlaces != null) {
            fillRecents(stb, itemList);
        }

        ActionStrip.Builder asb = new ActionStrip.Builder();
        Utils.CategoryEntry cat = mCategory;
        // Without a category the strip holds only the picker action. With a category it shows that
        // category's icon, which also opens the picker, plus a second action that clears the
        // category.
        if (cat == null) {
            asb.addAction(createImageAction("symbol.svg#i_dots").setOnClickListener(this::chooseCategory).build());
        } else {
            asb.addAction(createImageAction(cat.icon, cat.color).setOnClickListener(this::chooseCategory).build());
            asb.addAction(createImageAction("symbol.svg#s_ex").setOnClickListener(this::clearCategory).build());
        }
        stb.setActionStrip(asb.build());
        return stb.build();
    }
}
