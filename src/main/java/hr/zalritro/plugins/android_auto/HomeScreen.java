/*
 * Builds the car home screen: a place list with home, work and server-supplied buttons, drawn over
 * a map with pan and zoom actions. Menu data arrives as a JSON string from the "android_auto_api"
 * call "main_screen_items". getMenuItems stores the first result, refreshMenuItems replaces it
 * only when itemsChanged reports a difference, and both call invalidate so onGetTemplate runs
 * again. Until data arrives a loading template is shown. If the data has "not_configured" or
 * location permission is missing, a prompt sends the user to the phone. Resume events and leaving
 * pan mode restart map tracking.
 */
package hr.zalritro.plugins.android_auto;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.ParkedOnlyOnClickListener;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.PanModeListener;
import androidx.car.app.navigation.model.PlaceListNavigationTemplate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.UriHandlingActivity;

import app.navigation.Place;

import app.location.FrameRenderer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreen extends Screen implements LifecycleEventObserver {
    private static final String TAG = "HomeScreen";
    /**
     * Null until the first successful fetch, and onGetTemplate uses null to mean still loading;
     * afterwards it always holds the last accepted server response.
     */
    private JSONObject mMainMenuItems;

    protected HomeScreen(@NonNull CarContext carContext) {
        super(carContext);
        // Registering here makes onStateChanged receive this screen's resume events for its whole
        // life.
        getLifecycle().addObserver(this);
    }

    /**
     * Host API level decides what is added: below 4 the builder comes back untouched with no map
     * strip, exactly 4 gets the strip but no listeners, and 5 or more also gets the content
     * refresh and pan mode listeners.
     */
    private PlaceListNavigationTemplate.Builder addMapActions(PlaceListNavigationTemplate.Builder builder) {
        if (getCarContext().getCarAppApiLevel() < 4) {
            return builder;
        }

        var stripBuilder = new ActionStrip.Builder();

        // Action.PAN lets the host enter pan mode, whose exit is handled by mPanModeChanged.
        stripBuilder.addAction(Action.PAN);

        stripBuilder.addAction(Utils.
                createImageAction("symbol.svg#i_position2")
                .setOnClickListener(this::toggleView)
                .build());

        stripBuilder.addAction(Utils.
                createImageAction("symbol.svg#s_plus")
                .setOnClickListener(this::zoomIn)
                .build());

        stripBuilder.addAction(Utils.
                createImageAction("symbol.svg#s_minus")
                .setOnClickListener(this::zoomOut)
                .build());

        builder.setMapActionStrip(stripBuilder.build());

        if (getCarContext().getCarAppApiLevel() > 4) {
            builder.setOnContentRefreshListener(this::refreshMenuItems);
            builder.setPanModeListener(mPanModeChanged);
        }

        return builder;
    }

    /**
     * Opens the phone-side activity through a URI whose scheme is the app brand, then closes the
     * car app so the user continues on the phone.
     */
    private void configureOnPhone() {
        App.launchIntent(
            getCarContext(),
            new Intent(Intent.ACTION_MAIN)
                .setClass(getCarContext(), UriHandlingActivity.class)
                .setData(Uri.parse(AppClass.getInstance().getBrand() +"://show_car_inapps"))
        );

        getCarContext().finishCarApp();
    }

    /**
     * Builds a browsable row for an unset place; both texts go through macro expansion and the
     * icon uses a fixed tint, leaving the click listener to the caller.
     */
    public static Row.Builder placeholderItem(String titleId, String icon, String subTitleId) {
        return new Row.Builder()
                .setTitle(Utils.expandMacro(titleId))
                .addText(Utils.expandMacro(subTitleId))
                .setBrowsable(true)
                .setImage(Utils.placeIcon(icon, "#00aeef"));
    }

    private void showPlaces(String method, String title, String emptyTitle) {
        PlacesScreen.startFilled(this, method, title, emptyTitle);
    }

    private void showSearchScreen() {
        // The search screen starts with an empty query and, through Utils.showAlternatives, sends
        // the picked place on to the alternatives flow.
        getScreenManager().push(new SearchScreen(getCarContext(), "#maps-search-placeholder", "", Utils.showAlternatives(this)));
    }

    private void startTracking() {
        Utils.startTracking();
    }

    /**
     * Only registered by addMapActions when the host API level is above 4.
     */
    private final PanModeListener mPanModeChanged =
                enabled -> {
                    Log.d(TAG, "Pan mode changed");
                    // Leaving pan mode returns the map to tracking the vehicle
                    if (!enabled) {
                        Utils.startTracking();
                    }
    };

    /**
     * Only starts tracking when it is not already running, so a second tap has no effect.
     */
    private void toggleView() {
        if (Utils.isTracking())
            return;

        startTracking();
    }

    private void zoomIn() {
        // Zoom in sends -1 and zoom out sends 1 as the map_zoom argument; the response is ignored.
        Utils.api().callCustomApiWithFlag("android_auto_api",false, (code, resp) -> {}, "map_zoom", -1);
    }

    private void zoomOut() {
        Utils.api().callCustomApiWithFlag("android_auto_api",false, (code, resp) -> {}, "map_zoom", 1);
    }

    public Template getConfigureTemplate() {
        // ParkedOnlyOnClickListener lets the host run this only while the vehicle is parked, since
        // the user is sent to the phone.
        Action okAction =
                new Action.Builder()
                        .setTitle(Utils.expandMacro("#ok"))
                        .setOnClickListener(
                                ParkedOnlyOnClickListener.create(
                                        this::configureOnPhone
                                )
                        )
                        .build();

        Action cancelAction =
                new Action.Builder()
                        .setTitle(Utils.expandMacro("#cancel"))
                        .setOnClickListener(
                                () -> getCarContext().finishCarApp()
                        )
                        .build();

        return new MessageTemplate.Builder(Utils.expandMacro("#carplay-configure-prompt"))
                .setHeaderAction(Action.APP_ICON)
                .setTitle(getCarContext().getString(R.string.app_title))
                .setIcon(Utils.getIcon("symbol.svg#i_info2", "yellow"))
                .addAction(okAction)
                .addAction(cancelAction)
                .build();

    }

    /**
     * Asynchronous: the callback sets mMainMenuItems and calls invalidate, which triggers
     * onGetTemplate again; a nonzero code or bad JSON leaves the screen loading.
     */
    void getMenuItems() {
        Utils.api().callCustomApi(
                "android_auto_api",
                (code, resp) -> {
                    if (code != 0)
                        return;
                    try {
                        mMainMenuItems = new JSONObject((String) resp);
                        invalidate();
                    } catch (JSONException e) {
                        Log.e(TAG, "main_screen_items wrong JSON", e);
                    }
                },
                "main_screen_items");
    }

    /**
     * Needs mMainMenuItems already loaded. Only home and work are compared: a change in presence,
     * or in pointX or pointY, counts. Changes to buttons, categories or not_configured alone
     * return false. Example: home present in both with equal coordinates and work added only in
     * newItems returns true at the second check.
     */
    boolean itemsChanged(JSONObject newItems) {
        if (newItems.has("home") != mMainMenuItems.has("home")) {
            return true;
        }

        if (newItems.has("work") != mMainMenuItems.has("work")) {
            return true;
        }

        if (newItems.has("home")) {
            Place oldHome = Place.fromJson(mMainMenuItems.optJSONObject("home"));
            Place newHome = Place.fromJson(newItems.optJSONObject("home"));

            if (oldHome.pointX != newHome.pointX || oldHome.pointY != newHome.pointY) {
                return true;
            }
        }

        if (newItems.has("work")) {
            Place oldWork = Place.fromJson(mMainMenuItems.optJSONObject("work"));
            Place newWork = Place.fromJson(newItems.optJSONObject("work"));

            if (oldWork.pointX != newWork.pointX || oldWork.pointY != newWork.pointY) {
                return true;
            }
        }

        return false;
    }

    @NonNull
    @Override
    public Template onGetTemplate() {

        var stripBuilder = new ActionStrip.Builder();
        stripBuilder.addAction(Utils.settingsAction(getCarContext()));
        stripBuilder.addAction(Utils.createTextAction("#carplay-search")
                .setOnClickListener(this::showSearchScreen)
                .build()
        );

        // First render: start the fetch and show a loading list; the callback's invalidate brings
        // control back here with data.
        if (mMainMenuItems == null) {
            getMenuItems();

            return new PlaceListNavigationTemplate.Builder()
                    .setLoading(true)
                    .setHeaderAction(Action.APP_ICON)
                    .setTitle(getCarContext().getString(R.string.app_name))
                    .build();
        } else {
            // Later renders ask the server again; because refreshMenuItems invalidates only on a
            // real change, unchanged data does not cause another redraw.
            refreshMenuItems();
        }

        // Configuration and permission are checked before any list is built, so the prompt
        // replaces the whole home list.
        if (mMainMenuItems.has("not_configured") || !FrameRenderer.hasLocationPermission(getCarContext())) {
            return getConfigureTemplate();
        }

        if (mMainMenuItems.has("categories")) {
            // Categories are handed to Utils on every render that has them.
            Utils.fillCategories(mMainMenuItems.optJSONArray("categories"));
        }

        ItemList.Builder itemListBuilder = new ItemList.Builder();

        if (mMainMenuItems.has("home")) {
            itemListBuilder.addItem(Utils
                    .shortPlaceItem("#carplay-home",
                            Place.fromJson(mMainMenuItems.optJSONObject("home")),
                            Utils.showAlternatives(this))
                    .build()
            );
        } else {
            // With no home set, the row opens a search whose chosen place is saved as home.
            var builder = placeholderItem(
                    "#carplay-home",
                    "symbol.svg#i_home",
                    "#home-not-set"
            );

            builder.setOnClickListener(() ->
                    getScreenManager().push(new SearchScreen(
                            getCarContext(),
                            "#home-not-set",
                            "",
                            (place) -> {
                                Utils
                                        .api()
                                        .setAsHome(place, true, (code) -> {
                                            this.refreshMenuItems();
                                            getScreenManager().popToRoot();
                                        });
                            }
                    ))
            );

            itemListBuilder.addItem(builder.build());
        }

        if (mMainMenuItems.has("work")) {
            itemListBuilder.addItem(Utils
                    .shortPlaceItem("#carplay-work",
                            Place.fromJson(mMainMenuItems.optJSONObject("work")),
                            Utils.showAlternatives(this))
                    .build()
            );
        } else {
            // Same flow as home, but the chosen place is saved as work.
            var builder = placeholderItem(
                    "#carplay-work",
                    "symbol.svg#ga_office",
                    "#work-not-set"
            );

            builder.setOnClickListener(() ->
                    getScreenManager().push(new SearchScreen(
                            getCarContext(),
                            "#work-not-set",
                            "",
                            (place) -> {
                                Utils
                                    .api()
                                    .setAsWork(place, true, (code) -> {
                                        this.refreshMenuItems();
                                        getScreenManager().popToRoot();
                                    });
                            }
                    ))
            );

            itemListBuilder.addItem(builder.build());
        }

        // Each entry of "buttons" becomes one row after the home and work rows, in array order.
        JSONArray buttons = mMainMenuItems.optJSONArray("buttons");

        if (buttons != null) {
            for (int i = 0; i < buttons.length(); ++i) {
                var button = buttons.optJSONObject(i);

                // A missing title becomes an empty string and a missing empty_text falls back to
                // "#search-no-results"; every button's list is titled "#search".
                String title = Utils.expandMacro(button.optString("title", ""));
                String listTitle = Utils.expandMacro("#search");
                String subTitle = Utils.expandMacro(button.optString("empty_text", "#search-no-results"));
                String icon = button.optString("icon");

                Row.Builder builder = new Row.Builder()
                        .setTitle(title)
                        .setBrowsable(true)
                        .setImage(Utils.getIcon(icon, "white"))
                        .setOnClickListener(() -> showPlaces(
                                button.optString("method"),
                                listTitle,
                                subTitle
                        ));

                itemListBuilder.addItem(builder.build());
            }
        }

        return addMapActions(new PlaceListNavigationTemplate.Builder())
                .setActionStrip(stripBuilder.build())
                .setHeaderAction(Action.APP_ICON)
                .setTitle(getCarContext().getString(R.string.app_name))
                .setItemList(itemListBuilder.build()).build();
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {

        // Each resume, including returning from a pushed screen, puts the map back into tracking
        // mode.
        if (event.equals(Lifecycle.Event.ON_RESUME)) {
            startTracking();
        }
    }

    /**
     * Used both by onGetTemplate and by the host's content refresh, and after home or work is
     * saved. A nonzero code, bad JSON or unchanged items keep the current data and skip
     * invalidate.
     */
    void refreshMenuItems() {
        Utils.api().callCustomApi(
                "android_auto_api",
                (code, resp) -> {
                    if (code != 0)
                        return;

                    try {
                        JSONObject newItems = new JSONObject((String) resp);

                        if (itemsChanged(newItems)) {
                            mMainMenuItems = newItems;

                            invalidate();
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "main_screen_items wrong JSON", e);
                    }
                },
                "main_screen_items");
    }
}
