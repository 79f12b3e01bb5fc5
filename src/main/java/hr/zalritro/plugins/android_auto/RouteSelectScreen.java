/*
 * Route preview screen for a set of candidate routes. It lists up to three of them with distance
 * and duration, shows the selected one on the map, and starts navigation on the chosen
 * alternative. Picking a row changes mSelection and the map, while the position button switches
 * the map between the destination and the selected route. Starting navigation replaces the screen
 * stack with NavigateScreen, and destroying the screen releases the candidates through
 * cancelAlternatives.
 */
package hr.zalritro.plugins.android_auto;

import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.DistanceSpan;
import androidx.car.app.model.DurationSpan;
import androidx.car.app.model.ForegroundCarColorSpan;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.PanModeListener;
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.navigation.Route;
import app.navigation.RouteResponse;

public class RouteSelectScreen extends Screen implements LifecycleEventObserver {

    private final static String TAG = RouteSelectScreen.class.getSimpleName();
    private final String mBestString;
    private final String mAltString;
    /**
     * Index into mCandidates.routes of the route shown and navigated; it starts at 0, the best
     * route.
     */
    private int mSelection;
    /**
     * True while the map shows the destination instead of the selected route; picking a row resets
     * it.
     */
    private boolean mPlaceView;
    private final RouteResponse mCandidates;
    /**
     * Resumes tracking when pan mode ends; it is registered only above API level 4.
     */
    private final PanModeListener mPanModeChanged = isInPanMode -> {
        // resume tracking when pan mode ends
        Log.d(TAG, "Pan mode changed");
        if (!isInPanMode)
            Utils.startTracking();
    };

    public RouteSelectScreen(CarContext ctx, RouteResponse candidates) {
        super(ctx);
        // Observes its own lifecycle so onStateChanged receives ON_DESTROY.
        getLifecycle().addObserver(this);
        // The first row is labelled as the best route and every other row as an alternative.
        mBestString = Utils.expandMacro("#carplay-best-route");
        mAltString = Utils.expandMacro("#carplay-alternative");
        mCandidates = candidates;
    }

    /**
     * Adds a map strip with pan, the map-view toggle, zoom in and zoom out, or returns the builder
     * unchanged below API level 4.
     */
    private RoutePreviewNavigationTemplate.Builder addMapActions(RoutePreviewNavigationTemplate.Builder builder) {
        // map actions need car app api level 4
        if (getCarContext().getCarAppApiLevel() < 4) return builder;

        ActionStrip.Builder stripBuilder = new ActionStrip.Builder();
        stripBuilder.addAction(Action.PAN);
        stripBuilder.addAction(
                Utils.createImageAction("symbol.svg#i_position2")
                    .setOnClickListener(this::toggleView)
                    .build()
        );

        // add buttons for zoom in and zoom out
        stripBuilder.addAction(
                Utils.createImageAction("symbol.svg#s_plus")
                    .setOnClickListener(this::zoomIn).build()
        );
        stripBuilder.addAction(
                Utils.createImageAction("symbol.svg#s_minus")
                    .setOnClickListener(this::zoomOut).build()
        );
        builder.setMapActionStrip(stripBuilder.build());
        // The strip needs level 4, but the pan listener is set only above level 4.
        if (getCarContext().getCarAppApiLevel() > 4)
            builder.setPanModeListener(mPanModeChanged);
        return builder;
    }

    private void navigateTo() {
        // On success the returned Route becomes active and the stack is reset to NavigateScreen;
        // on failure the preview stays as it is.
        Utils.api().selectAlternative(mCandidates, mSelection, (status, result) -> {
            if (status == 0) {
                Log.d(TAG, "navigation started " + mSelection);
                Utils.setActiveRoute((Route)result);
                ScreenManager screenManager = getScreenManager();
                screenManager.popToRoot();
                screenManager.push(new NavigateScreen(getCarContext()));
                // Demo driving, enabled through onAutoDriveEnabled, is restarted on the newly
                // started route.
                if (Utils.DEMO_MODE) {
                    Utils.api().startDemo(true, (status1) -> Log.d(TAG, "demo started"));
                }
            }
        });
    }

    /**
     * Marking the place as favourite locally hides the save button on the next template. The
     * screen refreshes even on failure.
     */
    private void setAsFavorite() {
        Utils.api().setAsFavorite(mCandidates.end, true, status -> {
            if (status == 0) {
                // The toast and the local favourite flag are applied only on status 0.
                CarToast.makeText(getCarContext(), Utils.expandMacro("#place-save-info"), CarToast.LENGTH_SHORT).show();
                mCandidates.end.setFavorite(true);
            }
            invalidate();
        });
    }

    private void toggleView() {
        // Flips first, then refreshes after the map call: from the route view one tap shows the
        // destination, and a second tap shows the selected route again.
        mPlaceView = !mPlaceView;
        if (mPlaceView)
            Utils.api().showOnMap(mCandidates.end, (status) -> invalidate());
        else
            Utils.api().showAlternativeRoute(mCandidates, mSelection, (status) -> invalidate());
    }

    private void zoomIn() {
        // Passes -1 here and 1 in zoomOut as the "map_zoom" argument; the screen is not refreshed
        // afterwards.
        Utils.api().callCustomApiWithFlag("android_auto_api", false, (status, result) -> {}, "map_zoom", -1);
    }

    private void zoomOut() {
        Utils.api().callCustomApiWithFlag("android_auto_api", false, (status, result) -> {}, "map_zoom", 1);
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ItemList.Builder builder = new ItemList.Builder();
        // At most three rows, e.g. 5 candidates give 3 rows and 1 candidate gives 1.
        int routeCount = Math.min(3, mCandidates.routes.size());
        for(int i = 0; i < routeCount; i++) {
            RouteResponse.RouteSummary summary = (RouteResponse.RouteSummary) mCandidates.routes.get(i);
            Row.Builder rowBuilder = new Row.Builder();
            CharSequence text = new SpannableString(i == 0 ? mBestString : mAltString);

            rowBuilder.setTitle(text);
            // In "x • y", index 0 gets the distance span and index 4 gets the duration span, which
            // is also coloured yellow; the spans cover [0,1) and [4,5).
            SpannableString spannableString = new SpannableString("x " + "\u2022" + " y");
            spannableString.setSpan(DistanceSpan.create(Utils.createDistance(summary.totalDistance)), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(DurationSpan.create(summary.totalTime), 4, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(ForegroundCarColorSpan.create(CarColor.YELLOW), 4, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            rowBuilder.addText(spannableString);
            builder.addItem(rowBuilder.build());
        }
        // Stores the index, returns to the route view and shows that alternative on the map; no
        // invalidate is called here.
        builder.setOnSelectedListener(i -> {
            mSelection = i;
            mPlaceView = false;
            Utils.api().showAlternativeRoute(mCandidates, mSelection, (status) -> Log.d(TAG, "route selected " + mSelection));
        });
        // Keeps the highlighted row on mSelection each time the template is rebuilt.
        builder.setSelectedIndex(mSelection);

        ActionStrip.Builder stripBuilder = new ActionStrip.Builder();
        // The save action appears only when the destination is not a favourite and has neither
        // attribute; a successful save hides it on the next rebuild.
        if (!mCandidates.end.isFavorite() && !mCandidates.end.hasAttribute4() && !mCandidates.end.hasAttribute8())
            stripBuilder.addAction(
                    Utils.createTextAction("#save").setOnClickListener(this::setAsFavorite).build()
            );
        stripBuilder.addAction(
                Utils.createImageAction("symbol.svg#i_position2")
                    .setOnClickListener(this::toggleView)
                    .build()
        );

        String navText = Utils.expandMacro("#carplay-start");
        Action start = new Action.Builder().setTitle(navText)
                .setOnClickListener(this::navigateTo).build();

        // The title is the first formatted line of the destination.
        return addMapActions(new RoutePreviewNavigationTemplate.Builder())
                .setHeaderAction(Action.BACK)
                .setTitle(mCandidates.end.formattedLines[0])
                .setActionStrip(stripBuilder.build())
                .setItemList(builder.build())
                .setNavigateAction(start)
            .build();
    }

    /**
     * Candidates are released once, on destroy, whether or not navigation was started.
     */
    @Override
    public void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
        // release the route candidates when the screen is destroyed
        if (event == Lifecycle.Event.ON_DESTROY)
            Utils.api().cancelAlternatives(mCandidates, r -> Log.d(TAG, "releasing resources"));
    }
}
