/*
 * Main Android activity that hosts the car GL surface and connects the app's event bus, plugins
 * and car-link code to the activity lifecycle. onCreate checks in order for permissions, a pending
 * device and a successful app start, then builds the surface and subscribes handlers that turn
 * numbered EventBus events into activity actions. Static helpers give version data, DPI,
 * system-bar layout and intent launching to other code. A weak reference to the instance is held
 * only while it is resumed, and pending result callbacks are stored by request code until
 * onActivityResult routes them.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import util.BackgroundExecutor;
import com.bosch.myspin.serversdk.utils.connectedwindow.LayoutParamsHelper;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.inapp.BillingManager;
import hr.zalritro.arthur.common.plugins.Plugins;
import hr.zalritro.arthur.common.services.NotificationService;
import hr.zalritro.arthur.common.utils.EventBus;
import hr.zalritro.arthur.common.utils.NoPermissionsActivity;
import hr.zalritro.arthur.common.utils.PermissionHelper;
import hr.zalritro.arthur.common.utils.WaitActivity;
import app.location.FusedGpsReceiver;
import app.navigation.DisplayFlags;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class App extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Set only in onResume and cleared in onStart, onPause, onStop and onDestroy, so it points to
	 * this activity only while it is in the foreground.
	 */
	static WeakReference activityRef;
	private static String versionCode = "";
	private static String versionName = "";
	private final NetworkMonitor networkMonitor = new NetworkMonitor();
	/**
	 * Maps generated request codes to their ActivityResultCallback; an entry is added by
	 * launchForResult and removed once its result arrives.
	 */
	private final Hashtable pendingResults = new Hashtable<>();
	private SurfaceView surfaceView;

	static void applyScreenFlags(App app, boolean allowSleep)
	{
		app.setWakeFlags(allowSleep);
	}

	/**
	 * Each handler compares data by identity with Boolean.TRUE, so only that cached instance
	 * counts as true; all are removed in onDestroy through unsubscribe(this).
	 */
	private void registerEventHandlers()
	{
		EventBus.getInstance().subscribe(this, 0, new EventBus.EventListener()
		{
			@Override public void onEvent(Object data)
			{
				// Event 0 fires on splash completion; the orientation is freed only when the car
				// link has not locked it.
				if(data!=Boolean.TRUE)
					return;

				if(CarLinks.getInstance().lockedOrientation()==0)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

				CarLinks.getInstance().onSplashFinished(App.this);
			}
		});

		EventBus.getInstance().subscribe(this, 1, new EventBus.EventListener()
		{
			@Override public void onEvent(Object data)
			{
				if(data==Boolean.TRUE)
					finish();
			}
		});

		EventBus.getInstance().subscribe(this, 2, new EventBus.EventListener()
		{
			@Override public void onEvent(Object data)
			{
				// TRUE moves the task back even when this activity is not the task root.
				moveTaskToBack(data==Boolean.TRUE);
			}
		});

		EventBus.getInstance().subscribe(this, 3, new EventBus.EventListener()
		{
			@Override public void onEvent(Object data)
			{
				if(data==Boolean.TRUE)
					FrameScheduler.peekInstance().releaseResources();
			}
		});

		EventBus.getInstance().subscribe(this, 5, new EventBus.EventListener()
		{
			@Override public void onEvent(Object data)
			{
				// TRUE means the screen may sleep; anything else keeps it awake and shows it over
				// the lock screen.
				applyScreenFlags(App.this, data==Boolean.TRUE);
			}
		});

		EventBus.getInstance().subscribe(this, 4, new EventBus.EventListener()
		{
			@Override public void onEvent(Object data)
			{
				if(!(data instanceof EventBus.PermissionRequest))
					return;

				EventBus.PermissionRequest r = (EventBus.PermissionRequest)data;
				ActivityCompat.requestPermissions(App.this, r.permissions, r.requestCode);
			}
		});

		EventBus.getInstance().subscribe(this, 6, new EventBus.EventListener()
		{
			@Override public void onEvent(Object data)
			{
				if (!(data instanceof EventBus.IntentRequest))
					return;

				EventBus.IntentRequest result = (EventBus.IntentRequest) data;
				App.this.launchForResult(result.intent, result.callback);
			}
		});
	}

	/**
	 * Below API 27 this uses the window flags; from API 27 the activity methods replace the
	 * turn-on and show-when-locked flags. Keep-screen-on is always a window flag. A null window
	 * makes this a no-op.
	 */
	private void setWakeFlags(boolean allowSleep)
	{
		Window window = getWindow();
		if(window==null)
			return;

		if(allowSleep)
		{
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if(Build.VERSION.SDK_INT<27)
				window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			else
			{
				setShowWhenLocked(false);
				setTurnScreenOn(false);
			}
		}
		else
		{
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if(Build.VERSION.SDK_INT<27)
				window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			else
			{
				setShowWhenLocked(true);
				setTurnScreenOn(true);
			}
		}
	}

	/**
	 * Example: a display density of 2.0 gives 326, and 2.625 gives 425.25, rounded to 425; with no
	 * display the reference 163 is returned.
	 */
	public static int getDpi(View v)
	{
		// scaled against a reference density of 163 dpi
		Display display = ViewCompat.getDisplay(v);
		if(display==null)
			return 163;

		DisplayMetrics real = new DisplayMetrics();
		display.getMetrics(real);

		return Math.round(real.density*163.0f);
	}

	/**
	 * Loads lazily and caches in the static fields; it reloads whenever either value is still
	 * empty. An unknown package sets the code to "0".
	 */
	private static void loadVersionInfo(Context context)
	{
		if(versionCode.length()==0||versionName.length()==0)
		{
			try
			{
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionCode = Integer.toString(packageInfo.versionCode);
				versionName = packageInfo.versionName;
			}
			catch(PackageManager.NameNotFoundException ex)
			{
				versionCode = "0";
				versionName = "";
			}
		}
	}

	public static String getAppId()
	{
		return AppClass.getInstance().getTitle();
	}

	static public String getVersionCode(Context context)
	{
		loadVersionInfo(context);
		return versionCode;
	}

	public static String getBrand()
	{
		return AppClass.getInstance().getBrand();
	}

	static public String getVersionName(Context context)
	{
		loadVersionInfo(context);
		return versionName;
	}

	/**
	 * Reads the MIUI system property through reflection on the hidden SystemProperties class; an
	 * empty value or any exception counts as not MIUI.
	 */
	static public boolean isMiui()
	{
		try
		{
			Class<?> clz = Class.forName("android.os.SystemProperties");
			Method get = clz.getMethod("get", String.class);

			Object miuiUiVersionCode = get.invoke(clz, "ro.miui.ui.version.code");
			return !TextUtils.isEmpty((String)miuiUiVersionCode);
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	/**
	 * Passed to WaitActivity as its readiness check, which is true once Plugins reports no unnamed
	 * device.
	 */
	private static boolean isPluginsIdle()
	{
		return !Plugins.getInstance().hasUnnamedDevice();
	}

	private void initNotifications()
	{
		NotificationService.requestNotificationPermission(this);
	}

	public static int getPendingIntentFlags()
	{
		return PendingIntent.FLAG_IMMUTABLE;
	}

	/**
	 * Locked value 2 forces landscape, 1 forces portrait, and any other value leaves rotation to
	 * the user.
	 */
	private void applyOrientation()
	{
		int locked = CarLinks.getInstance().lockedOrientation();
		if(locked==2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if(locked==1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	/**
	 * Applies only when the screen's context is an Activity and its flags are allowed; the dark
	 * flag is stored on the ScreenData before the window changes. Example: FULLSCREEN plus
	 * VISIBLE_STAT without VISIBLE_NAV lays content under the bars, hides the navigation bar
	 * (except on MIUI), shows the status bar and gives it light icons unless useDarkSystemUI is
	 * set.
	 */
	static void applySystemBarsVisibility(long screenId, final int displayFlags, boolean useDarkSystemUI)
	{
		Context ctx = ScreenData.getContext(screenId);
		if(!(ctx instanceof Activity))
			return;

		ScreenData screen = ScreenData.byId(screenId);
		if(!DisplayFlags.isAllowed(screen.screenFlags))
			return;

		screen.darkSystemUI = useDarkSystemUI;
		Activity activity = (Activity)ctx;
		Window window = activity.getWindow();

		var controller = WindowCompat.getInsetsController(window, window.getDecorView());
		controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

		boolean fullscreen = (displayFlags & Natives.SCREEN_FLAGS_FULLSCREEN)!=0;
		if(fullscreen)
		{
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Content goes under the system bars, and from Android P it also goes into the
			// short-edge cutout.
			WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);

			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
				LayoutParamsHelper.setLayoutInDisplayCutoutMode(activity.getWindow().getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
		}
		else
		{
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
				LayoutParamsHelper.setLayoutInDisplayCutoutMode(activity.getWindow().getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
		}

		// The navigation bar is left as it is on MIUI; the status bar below is set on every
		// device.
		if(!isMiui())
		{
			boolean navigationVisible = (displayFlags & Natives.SCREEN_FLAGS_VISIBLE_NAV)!=0;
			if(navigationVisible)
			{
				// Without fullscreen the bar needs FLAG_FULLSCREEN cleared to show; with
				// fullscreen only the icon contrast is set.
				if(fullscreen)
					controller.setAppearanceLightNavigationBars(!useDarkSystemUI);
				else
					window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

				controller.show(WindowInsetsCompat.Type.navigationBars());
			}
			else
				controller.hide(WindowInsetsCompat.Type.navigationBars());
		}
		if((displayFlags & Natives.SCREEN_FLAGS_VISIBLE_STAT)!=0)
		{
			if(fullscreen)
				controller.setAppearanceLightStatusBars(!useDarkSystemUI);
			else
				window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			controller.show(WindowInsetsCompat.Type.statusBars());
		}
		else
		{
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			controller.hide(WindowInsetsCompat.Type.statusBars());
		}
	}

	public static void startMainActivity(Context context)
	{
		Intent intent = AppClass.getInstance().getLaunchIntent();
		launchIntent(context, intent);
	}

	/**
	 * setFlags replaces any flags the caller set on the intent. The launch goes through an
	 * immutable PendingIntent with the plugin's device options; if it was cancelled, the same
	 * intent and options are started directly.
	 */
	public static void launchIntent(Context context, Intent intent)
	{
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Bundle options = Plugins.getInstance().getDeviceBundle(intent);
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, getPendingIntentFlags(), options);
		try
		{
			pending.send();
		}
		catch(PendingIntent.CanceledException ex)
		{
			context.startActivity(intent, options);
		}
	}

	public static Activity getCurrentActivity()
	{
		Reference ref = activityRef;
		return ref!=null ? (Activity)ref.get() : null;
	}

	/**
	 * Code 2016 goes to the GPS receiver, and 6666 or 6667 go to billing; other codes go to a
	 * stored callback, which is removed after it runs. A code with no callback is ignored.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode==2016)
			FusedGpsReceiver.onActivityResult(requestCode, resultCode);
		else if(requestCode==6666||requestCode==6667)
			BillingManager.onActivityResult(requestCode, intent);
		else
		{
			var callback = (ActivityResultCallback)pendingResults.get(requestCode);
			if(callback!=null)
			{
				callback.onResult(requestCode, resultCode, intent);
				pendingResults.remove(requestCode);
			}
		}
	}

	/**
	 * The back key is swallowed while the Bosch link is active; otherwise a down and up pair
	 * (actions 0 and 1) is sent to the surface so the rendered UI handles back, and the system
	 * default is used only when there is no surface.
	 */
	@Override public void onBackPressed()
	{
		if(CarLinks.isBoschActive())
			return;

		if(surfaceView!=null)
		{
			surfaceView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
			surfaceView.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(1, KeyEvent.KEYCODE_BACK));
		}
		else
			super.onBackPressed();
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		DiagnosticLog.debug(this, "onCreate | "+hashCode());
		super.onCreate(savedInstanceState);
		// Missing permissions or an unnamed plugin device send the launch intent to a helper
		// activity and finish; a failed app start shuts down. Only a full start reaches the setup
		// branch.
		if(!hr.zalritro.arthur.common.utils.NoPermissionsActivity.hasAllPermissions(this))
		{
			hr.zalritro.arthur.common.utils.NoPermissionsActivity.start(this, getIntent());
			finish();
		}
		else if(Plugins.getInstance().hasUnnamedDevice())
		{
			WaitActivity.start(this, getIntent(), App::isPluginsIdle);
			finish();
		}
		else if(!AppClass.getInstance().start())
			AppClass.getInstance().shutdown();
		else
		{
			// The surface is built only when profile screen_0 has create set to 1 (the default),
			// but event handlers and plugins are attached either way.
			if(Natives.getProfileInt("screen_0", "create", 1)==1)
			{
				if(CarLinks.getInstance().hasKnownLink())
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setWakeFlags(false);
				ScreenData.printDisplays(this);
				setContentView(LayoutIds.appLayout);

				RelativeLayout container = findViewById(ViewIds.surfaceContainer);
				surfaceView = new CarGlSurfaceView(this);

				int width = Natives.getProfileInt("screen_0", "width", 0);
				int height = Natives.getProfileInt("screen_0", "height", 0);
				ViewGroup.LayoutParams params;
				// A zero width or height stays MATCH_PARENT; for example width 800 and height 0
				// gives an 800-pixel-wide surface that is full height.
				if(width==0&&height==0)
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				else
				{
					RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					if(height!=0)
						relativeParams.height = height;
					if(width!=0)
						relativeParams.width = width;
					params = relativeParams;
				}
				container.addView(surfaceView, params);
			}

			registerEventHandlers();
			Plugins.getInstance().onActivityCreated(this);
			setVolumeControlStream(Plugins.getInstance().audioStream());
			BillingManager.instance().attachActivity(this);
			// The launch intent goes through the same messaging and plugin path as later intents.
			onNewIntent(getIntent());
		}
	}

	@Override public void onDestroy()
	{
		DiagnosticLog.debug(this, "onDestroy | "+hashCode());
		super.onDestroy();
		activityRef = null;
		EventBus.getInstance().unsubscribe(this);
		Plugins.getInstance().onActivityDestroyed(this);
		BillingManager.destroy();
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While the Bosch link is active, back is consumed here as well as in onBackPressed.
		if(CarLinks.isBoschActive()&&keyCode==KeyEvent.KEYCODE_BACK)
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override public void onLowMemory()
	{
		DiagnosticLog.warn(this, "onLowMemory");
		super.onLowMemory();
	}

	@Override public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		DiagnosticLog.debug(this, "onNewIntent | "+hashCode());

		if(MessagingBridge.isMessagingIntent(intent))
			MessagingBridge.dispatchIntent(intent);

		Plugins.getInstance().onNewIntent(intent);
	}

	@Override public void onPause()
	{
		DiagnosticLog.debug(this, "onPause | "+hashCode());
		// The car link is told to keep the user engaged when the keep-awake string is "1" or a
		// route is active; this happens before super.onPause.
		boolean appKeepAwake = "1".equals(getString(PrefKeys.keepAwakeKey));
		CarLinks.getInstance().notifyUser(appKeepAwake||Natives.routeActive());

		super.onPause();
		activityRef = null;

		Plugins.getInstance().onActivityPaused(this);
		networkMonitor.unregisterCallback(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants)
	{
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grants);
	}

	@Override public void onResume()
	{
		DiagnosticLog.debug(this, "onResume | "+hashCode());
		super.onResume();
		activityRef = new WeakReference(this);

		Plugins.getInstance().onActivityResumed(this);
		// Network callbacks are registered only while resumed and are removed again in onPause.
		networkMonitor.registerCallback(this);

		// From API 33 the notification permission is requested on a background executor, only when
		// it is missing and the service says to ask.
		if(Build.VERSION.SDK_INT>=33&&!NotificationService.hasNotificationPermission(this)&&NotificationService.shouldAskNotificationPermission(this))
			BackgroundExecutor.execute(this::initNotifications);
	}

	@Override public void onStart()
	{
		DiagnosticLog.debug(this, "onStart | "+hashCode());
		super.onStart();
		activityRef = null;

		// Resets the car-link state that onPause may have set, and reapplies the locked
		// orientation each time the activity becomes visible.
		CarLinks.getInstance().notifyUser(false);
		updateOrientation();

		Plugins.getInstance().onActivityStarted(this);
	}

	@Override public void onStop()
	{
		activityRef = null;
		DiagnosticLog.debug(this, "onStop | "+hashCode());
		Plugins.getInstance().onActivityStopped(this);
		super.onStop();
	}

	public void launchForResult(Intent intent, ActivityResultCallback callback)
	{
		// The mask keeps bits 0-3 and 8-15 of the current time; for example low bits 0xABCD give
		// request code 0xAB0D (43789).
		int id = (int)System.currentTimeMillis()&0xFF0F; // keeps the request code within 16 bits
		pendingResults.put(id, callback);
		startActivityForResult(intent, id);
	}

	public void updateOrientation()
	{
		applyOrientation();
	}

	/**
	 * Serializable so that callbacks can be carried inside EventBus.IntentRequest objects.
	 */
	public interface ActivityResultCallback extends Serializable
	{
		public void onResult(int requestCode, int resultCode, Intent data);
	}
}
