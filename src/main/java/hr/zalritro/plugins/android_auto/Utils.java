/*
 * Converts the navigation app's places, advice, lanes and distances into Android Auto template
 * pieces such as rows, grid items, actions, icons, distances, lanes and travel estimates. It also
 * holds static state that the car screens share: one lazily created API client, the active route,
 * the unit flag, the tracking flag and the category list. The category list is filled by
 * fillCategories and read by getCategoriesGrid. The unit flag is set from a stored setting in
 * createScreen and read by every distance built through createDistance. Most icon helpers fall
 * back to CarIcon.ERROR when IconHelper returns null.
 */
package hr.zalritro.plugins.android_auto;

import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarLocation;
import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Distance;
import androidx.car.app.model.DistanceSpan;
import androidx.car.app.model.DurationSpan;
import androidx.car.app.model.ForegroundCarColorSpan;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Metadata;
import androidx.car.app.model.Row;
import androidx.car.app.navigation.model.Destination;
import androidx.car.app.navigation.model.Lane;
import androidx.car.app.navigation.model.LaneDirection;
import androidx.car.app.navigation.model.TravelEstimate;
import androidx.core.graphics.drawable.IconCompat;

import hr.zalritro.arthur.common.ApiRequestHandler;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.ScreenData;

import app.navigation.EasyApiClient;
import app.navigation.IntPair;
import app.navigation.NavAdvice;
import app.navigation.Place;
import app.navigation.Route;
import app.navigation.RouteResponse;
import app.navigation.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import icons.IconHelper;

public class Utils
{
	private static final String TAG = "AAUtils";
	static final String i_settings = "symbol.svg#i_settings2";
	static final String i_route_settings = "symbol.svg#i_route_points";
	static final String i_sound_settings = "symbol.svg#speaker_3";
	static final String i_zoom_in = "symbol.svg#s_plus";
	static final String i_zoom_out = "symbol.svg#s_minus";
	static final String i_info2 = "symbol.svg#i_info2";

	/**
	 * Created once in apiFor and reused after that; startTracking reads it directly.
	 */
	private static EasyApiClient mAPI;
	private static Route sRoute;
	/**
	 * Chooses between the imperial and metric branches of createDistance; it stays false (metric)
	 * until a setting is loaded.
	 */
	private static boolean sImperialUnits;
	static boolean DEMO_MODE;
	private static boolean mTracking;

	/**
	 * Filled by fillCategories and read by getCategoriesGrid; it keeps the order of the JSON
	 * array.
	 */
	private static final ArrayList<CategoryEntry> categories = new ArrayList<>();

	public static Route activeRoute()
	{
		return sRoute;
	}

	public static synchronized EasyApiClient api()
	{
		return apiFor(0x000A0000);
	}

	public static synchronized EasyApiClient clusterApi()
	{
		return apiFor(0x000C0000);
	}

	/**
	 * Synchronized so that only one client is ever created. Each call changes the audio mode on
	 * that one shared client, so the value from the most recent caller stays in effect for all
	 * users.
	 */
	public static synchronized EasyApiClient apiFor( int streams )
	{
		if(mAPI == null)
		{
			mAPI = new EasyApiClient(AppClass.getInstance().getBrand(), ApiRequestHandler.responseListener);
		}
		mAPI.setAudioMode(streams);
		return mAPI;
	}

	interface OnCategoryClicked {
		void onClicked( CategoryEntry category );
	}

	/**
	 * maxItems is counted down after each item is added, and the loop stops when it reaches zero.
	 * For example, 4 with six categories gives four items. A starting value of zero or less never
	 * reaches zero, so every category is added.
	 */
	static  ItemList.Builder getCategoriesGrid(int maxItems, @NonNull OnCategoryClicked listener) {
		ItemList.Builder rv = new ItemList.Builder();
		for(CategoryEntry category : categories) {
			GridItem.Builder gridItem = categoryGridItem(category, listener);
			rv.addItem(gridItem.build());
			maxItems--;
            if(maxItems == 0)
                break;
		}
		return rv;
	}

	private static GridItem.Builder categoryGridItem( CategoryEntry category, @NonNull OnCategoryClicked listener )
	{
		return new GridItem.Builder()
				.setTitle(expandMacro(category.label))
				.setImage(getCategoryIcon(category.icon, category.color))
				.setOnClickListener( () -> listener.onClicked(category) );
	}

	interface OnPlaceClicked {
		void onClicked( Place place );
	}

	@NonNull
	private static SpannableString distanceString(@NonNull Place place)
	{
		// "{1}" and "{2}" are placeholder text. The DistanceSpan and DurationSpan set below cover
		// them, and the car host shows the distance and duration in their place.
		String formatString = (place.duration > 0) ? "{1} • {2}" : "{1}";
		SpannableString dist = new SpannableString(formatString);
		Distance d = Utils.createDistance(place.distance);
		// Indices 0 to 3 cover "{1}", which is always at the start of both formats.
		dist.setSpan(DistanceSpan.create(d), 0, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE );
		dist.setSpan(ForegroundCarColorSpan.create(CarColor.YELLOW), 0, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		if(place.duration > 0)
		{
			// In "{1} • {2}" this gives 6, so the duration span covers indices 6 to 9.
			int start = formatString.indexOf("{2}");
			final int DURATION_PLACE_HOLDER_TOKEN_LENGTH = 3;
			int end = start + DURATION_PLACE_HOLDER_TOKEN_LENGTH;
			dist.setSpan(DurationSpan.create(place.duration), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE );
			dist.setSpan(ForegroundCarColorSpan.create(CarColor.YELLOW), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		return dist;
	}

	public static CarIcon placeIcon(Place place)
	{
		return placeIcon(place.icon, place.color);
	}

	/**
	 * formattedLines must hold at least two entries, because both index 0 and index 1 are read.
	 * The row's metadata carries the coordinates so the host can place the row on its map.
	 */
	public static Row.Builder placeItem( @NonNull Place place, @Nullable OnPlaceClicked onClick )
	{
		SpannableString dist = distanceString(place);
		androidx.car.app.model.Place p = new androidx.car.app.model.Place.Builder(CarLocation.create(place.latitude, place.longitude)).build();
		Metadata metadata = new Metadata.Builder().setPlace(p).build();
		Row.Builder row = new Row.Builder().setTitle(place.formattedLines[0])
					.setImage( placeIcon(place) )
					.addText(place.formattedLines[1])
					.addText(dist)
					.setMetadata(metadata);
		// Without a listener the row is not clickable.
		if(onClick != null)
			row.setOnClickListener( () -> {onClick.onClicked(place);} );

		return row;
	}

	public static Row.Builder shortPlaceItem( String title, @NonNull Place place, @NonNull OnPlaceClicked onClick )
	{
		SpannableString dist = distanceString(place);
		androidx.car.app.model.Place p = new androidx.car.app.model.Place.Builder(CarLocation.create(place.latitude, place.longitude)).build();
		Metadata metadata = new Metadata.Builder().setPlace(p).build();
		Row.Builder row = new Row.Builder()
				.setTitle(expandMacro(title))
				.addText(dist)
				.setImage( placeIcon(place) )
				.setMetadata(metadata);
		row.setOnClickListener( () -> onClick.onClicked(place) );

		return row;
	}

	static MessageTemplate.Builder showError( String title, String message )
	{
		return new MessageTemplate.Builder( message )
				.setTitle( title )
				.setIcon( Utils.getIcon(Utils.i_info2, "yellow") )
				.setHeaderAction(Action.BACK);
	}

	static void setActiveRoute( Route route )
	{
		sRoute = route;
	}

	public static Action.Builder createImageAction( String assetName )
	{
		return createImageAction(assetName, "white");
	}

	/**
	 * The icon is rendered at 30×30; getIcon uses 44×44.
	 */
	public static Action.Builder createImageAction(String assetName, String color)
	{
		CarIcon img = CarIcon.ERROR;
		IconCompat icon = IconHelper.createIcon(assetName, color, 30, 30);
		if(icon != null)
			img = new CarIcon.Builder(icon).build();
		return new Action.Builder().setIcon(img);
	}

	public static Action.Builder createTextAction( String label )
	{
		return new Action.Builder().setTitle(expandMacro(label));
	}

	public static Destination.Builder placeDestination( Place place )
	{
		// A null place, or a place without formatted lines, gives a Destination builder with no
		// name or address.
		if(place == null || place.formattedLines == null) {
			return new Destination.Builder();
		} else {
			return new Destination.Builder()
					.setName(place.getFirstLine())
					.setAddress(place.getSecondLine());
		}
	}

	public static void setImperialUnits( boolean imperialUnits )
	{
		sImperialUnits = imperialUnits;
	}

	public static Distance createDistance( int meters )
	{
		return sImperialUnits ? createImperialDistance(meters) :  createMetricDistance(meters);
	}

	private static Distance createImperialDistance(int meters)
	{
		int meter;
		double val;
		// The integer product gives 16090 m. For example, 20000 m gives round(12.43) = 12 whole
		// miles.
		if( meters > 100 * 1609 / 10 ) // > 10 mi
		{
			meter = Distance.UNIT_MILES;
			val = Math.round(meters / 1609.0);
		}
		else if( meters > 805 ) // > 0.5 mi
		{
			meter = Distance.UNIT_MILES_P1;
			// This branch covers 806 to 16090 m and keeps the fraction for one-decimal display.
			// For example, 1000 m gives 0.62 mi.
			val = meters / 1609.0;
		}
		else if( meters < 91 ) // < 100 yd
		{
			// Rounds to the nearest 10 ft. For example, 50 m gives 164.04 + 0.5 = 164.54, then
			// 16.45 rounds to 16, so 160 ft.
			val = Math.round( (meters / 0.3048 + 0.5) / 10.0 ) * 10L;
			meter = Distance.UNIT_FEET;
		}
		else
		{
			// This branch covers 91 to 805 m and rounds to 10 yd. For example, 500 m gives 546.8 +
			// 0.5 = 547.3, then 54.73 rounds to 55, so 550 yd.
			val = Math.round( (meters / 0.9144 + 0.5) / 10.0 ) * 10L;
			meter = Distance.UNIT_YARDS;
		}
		return Distance.create(val, meter);
	}

	private static Distance createMetricDistance(int meters)
	{
		int meter;
		double val;
		// For example, 12345 m gives 12 km. From 995 to 9999 m the value is kept to one decimal,
		// so 995 m gives 0.995 km. Below that it rounds to 10 m, so 994 m gives round(99.4) × 10 =
		// 990 m.
		if (meters > 9999)
		{
			meter = Distance.UNIT_KILOMETERS;
			val = Math.round(meters / 1000.0);
		} else if (meters > 994)
		{
			meter = Distance.UNIT_KILOMETERS_P1;
			val = meters / 1000.0;
		} else
		{
			val = Math.round(meters / 10.0);
			meter = Distance.UNIT_METERS;
			val *= 10;
		}
		return Distance.create(val, meter);
	}

	// maps the native advice code to an Android Auto maneuver type
	public static int zalritroToAndroidAutoAdvice( int zalritroAdvice )
	{
		// Codes that share a case map to the same result, and any code not listed maps to 0.
		switch(zalritroAdvice)
		{
			case 0:
			case 11:
			case 13:
			case 22:
			case 23:
				return 7;

			case 1:
				return 9;

			case 2:
			case 19:
				return 5;

			case 3:
			case 12:
			case 14:
			case 24:
			case 25:
				return 8;

			case 4:
				return 10;

			case 5:
			case 20:
				return 6;

			case 6:
				return 11;

			case 7:
			case 21:
				return 36;

			case 8:
			case 72:
				return 39;

			case 9:
				return 22;

			case 10:
				return 14;

			case 15:
				return 25;

			case 16:
				return 26;

			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
				return 34;

			case 34:
				return 21;

			case 35:
				return 13;

			case 36:
				return 37;

			case 41:
				return 12;

			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
				return 32;

			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
				return 35;

			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
				return 33;

			default:
				return 0;
		}
	}

	public static List<Lane> zalritroToAndroidAutoLaneInfo( NavAdvice navAdvice )
	{
		List<Lane> aaLanes = new ArrayList<>();

		// Each pair is a lane. second holds the shapes drawn, as bit 4 for left, 2 for straight
		// and 1 for right. first marks which of those shapes are recommended.
		for(IntPair lane : navAdvice.lanes)
		{
			// Lanes with no shape bits are dropped, so the result can hold fewer lanes than the
			// input.
			if(lane.second == 0) continue;
			Lane.Builder aaLane = new Lane.Builder();
			// Directions are added left, then straight, then right. For example, second = 6 with
			// first = 2 gives a left arrow that is not recommended and a straight arrow that is.
			if((lane.second & 4) != 0)
				aaLane.addDirection( LaneDirection.create(LaneDirection.SHAPE_NORMAL_LEFT, (lane.first & 4) != 0) );
			if((lane.second & 2) != 0)
				aaLane.addDirection( LaneDirection.create(LaneDirection.SHAPE_STRAIGHT, (lane.first & 2) != 0) );
			if((lane.second & 1) != 0)
				aaLane.addDirection( LaneDirection.create(LaneDirection.SHAPE_NORMAL_RIGHT, (lane.first & 1) != 0) );
			aaLanes.add(aaLane.build());
		}
		return aaLanes;
	}

	public static CarIcon getIcon(String i_info2, String yellow)
	{
		CarIcon img = CarIcon.ERROR;
		IconCompat icon = IconHelper.createIcon(i_info2, yellow, 44, 44);
		if(icon != null)
			img = new CarIcon.Builder(icon).build();
		return img;
	}

	public static boolean isTracking()
	{
		return mTracking;
	}

	public static CarIcon createLanesImage( int[] lanes, int[] advices )
	{
		CarIcon img = CarIcon.ERROR;
		IconCompat icon = IconHelper.createLanesIcon(294, 44, "white", lanes, advices);
		if(icon != null)
			img = new CarIcon.Builder(icon).build();
		return img;
	}

	public static CarIcon getAdviceIcon(NavAdvice adviceDirective)
	{
		CarIcon img = CarIcon.ERROR;
		IconCompat icon = IconHelper.createAdviceIcon(adviceDirective, "#FFDE00", 50, 50);
		if(icon != null)
			img = new CarIcon.Builder(icon).build();
		return img;
	}

	static Bitmap getAdviceBitmap(NavAdvice adviceDirective)
	{
		return IconHelper.createAdviceBitmap(adviceDirective, "#FFDE00", 50, 50);
	}

	public static CarIcon getCategoryIcon( String iconName, String color )
	{
		CarIcon img = CarIcon.ERROR;
		IconCompat icon = IconHelper.createPoiIcon(iconName, color, 44, 44);
		if(icon != null)
			img = new CarIcon.Builder(icon).build();
		return img;
	}

	/**
	 * The old list is cleared first, so every call fully replaces the categories.
	 */
	public static void fillCategories( JSONArray categories )
	{
		Utils.categories.clear();
		for(int idx = 0; idx < categories.length(); idx++)
		{
			try
			{
				JSONObject cat = categories.getJSONObject(idx);
				int catId = cat.getInt("cat");
				String label = cat.getString("label");
				String icon = cat.getString("icon");
				String color = cat.getString("color");
				Utils.categories.add( new CategoryEntry(catId, label, icon, color) );
			} catch(Exception e)
			{
				Log.e(TAG, "fillCategories", e);
			}
		}
	}

	public static Action settingsAction(CarContext context)
	{
		return createImageAction( Utils.i_settings )
				.setOnClickListener(()-> apiFor(655360).getInstalledVoices((code, o) -> {
					context.getCarService(ScreenManager.class)
							.push( new SettingsScreen(context, (List<Voice>)o) );
				}))
				.build();
	}

	public static CarIcon placeIcon(String iconName, String color)
	{
		CarIcon img = CarIcon.ERROR;
		IconCompat icon = IconHelper.createPoiIcon(iconName, color, 44, 44);
		if(icon != null)
			img = new CarIcon.Builder(icon).build();
		return img;
	}

	static class CategoryEntry
	{
		final int cat;
		final String label;
		final String icon;
		final String color;

		CategoryEntry(int cat, String label, String icon, String color)
		{
			this.cat = cat;
			this.label = label;
			this.icon = icon;
			this.color = color;
		}
	}

	public static CarIcon createJunctionImage()
	{
		// Unlike the other icon helpers, a failed render returns null here rather than
		// CarIcon.ERROR.
		CarIcon img = null;
		IconCompat icon = IconHelper.createJunctionIcon(900, 600, "");
		if(icon != null)
			img = new CarIcon.Builder(icon).build();
		return img;
	}

	public static TravelEstimate travelEstimate(int distance, int duration)
	{
		TravelEstimate rv = null;
		// A negative distance or duration returns null.
		if(duration >= 0 && distance >= 0)
		{
			// The arrival time is now plus duration seconds. The 1000L keeps the multiplication in
			// long arithmetic.
			rv = new TravelEstimate.Builder(createDistance(distance), DateTimeWithZone.create(System.currentTimeMillis() + duration * 1000L, TimeZone.getDefault()))
					.setRemainingTimeSeconds(duration)
					.setRemainingTimeColor(CarColor.YELLOW).build();
		}
		return rv;
	}

	public static void startTracking()
	{
		mTracking = true;
		// mAPI is only set once apiFor has run, so api() or clusterApi() must be called before
		// this. The result callback ignores its code.
		mAPI.startTracking(false, code->{
		});
	}

	public static void trackingStopped()
	{
		mTracking = false;
	}

	public static void createScreen( int id, int width, int height, int densityDPI )
	{
		// A screen is created and registered only when no screen matches the id, so a repeated
		// call with the same id creates nothing new.
		if(ScreenData.byMatchingFlags(id) == null) // not found
		{
			// Sizes are scaled from density-independent units to pixels with integer division. For
			// example, a width of 800 at 240 dpi gives 1200.
			ScreenData screenData = new ScreenData(1, width * densityDPI / 160, height * densityDPI / 160, densityDPI, id, null);
			ScreenData.addScreen(Natives.createScreen(screenData), screenData);
		}
		// The unit setting arrives asynchronously, so distances made before the callback still use
		// the previous unit. A non-zero status leaves the units unchanged.
		api().getBooleanSetting("imperial_distance_units", (status, value) -> {
			if (status == 0) {
				Utils.setImperialUnits((Boolean) value);
			}
		});
		Natives.processInputs();
	}

	/**
	 * Returns null when the text is not valid JSON or has no "places" array. Entries that fail
	 * Place.fromJson are silently left out, and an empty array gives an empty list.
	 */
	static ArrayList<Place> placesFromJson(String jsonResult) {
		JSONObject resultRoot;
		try {
			resultRoot = new JSONObject(jsonResult);
		} catch (JSONException e) {
			Log.e(TAG, "fromresult", e);
			return null;
		}
		JSONArray placesAry = resultRoot.optJSONArray("places");
		if(placesAry == null) {
			return null;
		}
		ArrayList<Place> places = new ArrayList<>();
		for (int idx = 0; idx < placesAry.length(); idx++) {
			try {
				Place place = Place.fromJson(placesAry.getJSONObject(idx));
				places.add(place);
			} catch (JSONException ignored) {
			}
		}
		return places;
	}

	static String expandMacro(String text) {
		return Natives.expandMacro(text);
	}

	/**
	 * Returns a listener that asks for alternative routes to the clicked place. On status 0 it
	 * pushes a route choice screen, and on any other status it pushes a message screen with the
	 * response's expanded error title and description.
	 */
	static OnPlaceClicked showAlternatives( Screen screen ) {
		return place -> {
			api().calculateAlternatives(place, true, (status, _res) -> {
				RouteResponse res = (RouteResponse) _res;
				Log.d(TAG, "calculateAlternativeRoutes - status: " + status);
				if (status == 0) {
					RouteSelectScreen alternativesScreen = new RouteSelectScreen(screen.getCarContext(), res);
					screen.getScreenManager().push(alternativesScreen);
				} else {
					screen.getScreenManager().push( new MessageScreen(screen.getCarContext(),
								expandMacro(res.errorTitle), expandMacro(res.errorDescription)));
				}

			});
		};
	}
}
