package com.solrelio.wrapped.weblink.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * This class handles the aspect ratio of the offscreen screen. 
 */
final class WLOffscreenMode
{
	/**
	 * Integer codes for the modes, looked up by fromValue. RM_DEFAULT is never kept: configure
	 * replaces it with DEFAULT_MODE.
	 */
	public static enum ResolutionMode
	{
		RM_AUTO(-1),
		RM_DEFAULT(0),
		RM_ORIGINAL(1),
		RM_SCALE_ORIGINAL(2),
		RM_GROW_SCREEN(3),
		RM_GROW_SCREEN_EVEN(4),
		RM_SHRINK_SCREEN(5),
		RM_SHRINK_SCREEN_EVEN(6);
		
		private final int value; 

		/**
		 * Raw map keyed by the boxed int value, filled once by the static block below.
		 */
		private static final Map modesByValue = new HashMap();
		
		static {

			ResolutionMode[] modes = ResolutionMode.values();
			for (ResolutionMode mode : modes) {
				modesByValue.put(mode.getValue(), mode);
			}
		}

		private ResolutionMode(int value) {
			this.value = value;
		}

		/**
		 * Unknown codes fall back to RM_DEFAULT, which configure then turns into DEFAULT_MODE. For
		 * example, 7 becomes RM_DEFAULT and then RM_AUTO.
		 */
		public static ResolutionMode fromValue(int value) {
			ResolutionMode mode = (ResolutionMode) modesByValue.get(value);
			if(mode == null) {
				mode = ResolutionMode.RM_DEFAULT;
			}
			return mode;
		}

		public int getValue() {
			return value;
		}		
	}
	
	/**
	 * The mode that RM_DEFAULT resolves to in configure.
	 */
	public static final ResolutionMode DEFAULT_MODE = ResolutionMode.RM_AUTO;
	
	/**
	 * Holds information about the scaled resolution.
	 */
	static class ScaledResolution
	{
		private int width;
		private int height;
		private int densityDpi;
		private float scaleX;
		private float scaleY;
	}
	
	private ResolutionMode mode;
	private int originalWidth, originalHeight;
	private int navigationBarHeight;
	private ScaledResolution resolution;
	
	/**
	 * Eager singleton. resolution stays null until configure or reset runs, so the getters throw
	 * NullPointerException before that.
	 */
	private static final WLOffscreenMode sInstance = new WLOffscreenMode();
	/**
	 * Returns the single instance of the object.
	 */
	public static WLOffscreenMode getInstance() 
	{
		return sInstance;
	}	
	
	/**
	 * Initializes the Grow Screen mode.
	 * @param context the context.
	 * @param display the default display.
	 * @param displaymetrics the display metrics.
	 * @param smallestScreenWidthDp the smallest screen width in dp.
	 * @param screenWidthDp the screen width in dp.
	 */
	private ScaledResolution initGrowScreen(
			Context context,
			Display display,
			DisplayMetrics displaymetrics,
			int smallestScreenWidthDp,
			int screenWidthDp)
	{
		// Create a new ScaledResolution object.
		ScaledResolution resolution = new ScaledResolution();
		Point size = new Point();		
		display.getRealSize(size);
		
		// Get the display width...
		int width = size.x;
		int height = size.y;
		
		// Forces landscape so width is the longer side. For example, 1080x2340 becomes width 2340,
		// height 1080.
		if (height > width) 
		{
			// swap the width and height in case the screen is in portrait mode.
			width = height;
			height = size.x;
		}

		// Subtract the navigation bar height if needed.
		width -= navigationBarHeight;
		
		// Calc the aspect ration of the original resolution. 
		float ar = (float)originalWidth / (float)originalHeight;
		
		// Calc the aspect ration of the physical resolution. 
		float ar2 = (float)width / (float)height;
		// The navigation bar was taken off the long side, and grow fills the larger extent. With
		// original 800x480 (ar 1.667) on 2340x1080 with no bar, ar2 is 2.167, so width is 2340 and
		// height is 0.6*2340 = 1404, overflowing the 1080 screen height; the scale is 2.925.
		if(ar2 > ar)
		{
			// The physical resolution is wider than the original one. 
			// Set the modified width to be equal to the physical width of the screen. 
			resolution.width = width;
			// Calc the scaled height.
			resolution.height = (int)(1.0F / ar * (float)resolution.width);
		}
		else
		{
			// The physical resolution is taller than the original one.
			// Set the modified height to be equal to the physical height of the screen. 
			resolution.height = height;
			// Calc the scaled width.
			resolution.width = (int)((float)resolution.height * ar);
		}

		// Set the dpi.
		resolution.densityDpi = displaymetrics.densityDpi;
		
		// Calc the scale.
		resolution.scaleX = ((float)resolution.width) / (float)originalWidth;
		resolution.scaleY = ((float)resolution.height) / (float)originalHeight;
		
		MCSLogger.log("WLOffscreenMode", 
				"initGrowScreen scaled w=" + resolution.width + " h=" + resolution.height 
				+ " x=" + resolution.scaleX + " y=" + resolution.scaleY);
		
		return resolution;
	}
	
	/**
	 * Initializes the Grow Screen Even mode.
	 * @param context the context.
	 * @param display the default display.
	 * @param displaymetrics the display metrics.
	 * @param smallestScreenWidthDp the smallest screen width in dp.
	 * @param screenWidthDp the screen width in dp.
	 * @param factor the aligning factor
	 */
	private ScaledResolution initGrowScreenEven(
			Context context, 
			Display display,
			DisplayMetrics displaymetrics,
			int smallestScreenWidthDp,
			int screenWidthDp,
			int factor)
	{
		// Create a new ScaledResolution object.
		ScaledResolution resolution = new ScaledResolution();
		Point size = new Point();		
		display.getRealSize(size);
		
		// Get the display width...
		int width = size.x;
		int height = size.y;
		
		if (height > width) 
		{
			// swap the width and height in case the screen is in portrait mode.
			width = height;
			height = size.x;
		}

		// Subtract the navigation bar height if needed.
		width -= navigationBarHeight;
		
		// Calc the aspect ration of the original resolution. 
		float ar = (float)originalWidth / (float)originalHeight;
		
		// Calc the aspect ration of the physical resolution. 
		float ar2 = (float)width / (float)height;
		// The fitted side is rounded up to a multiple of original/factor. With 800 and factor 2
		// the step is 400, so 2340 becomes 2400, height becomes 1440 and the scale is 3.0. An
		// original side smaller than factor gives step 0 and alignSize throws ArithmeticException.
		if(ar2 > ar)
		{
			// The physical resolution is wider than the original one.
			// Set the modified width to be equal to the canvas width of the screen. 
			// Align the width using the factor.
			resolution.width = alignSize(width, originalWidth / factor, true);
			// Calc the scaled height.
			resolution.height = (int)(1.0F / ar * (float)resolution.width);
		}
		else
		{
			// The physical resolution is taller than the original one.
			// Set the modified height to be equal to the physical height of the screen. 
			// Align the height using the factor.
			resolution.height = alignSize(height, originalHeight / factor, true);
			// Calc the scaled width.
			resolution.width = (int)((float)resolution.height * ar);
		}

		// Set the dpi.
		resolution.densityDpi = displaymetrics.densityDpi;
		
		// Calc the scale.
		resolution.scaleX = ((float)resolution.width) / (float)originalWidth;
		resolution.scaleY = ((float)resolution.height) / (float)originalHeight;
		
		MCSLogger.log("WLOffscreenMode", 
				"initGrowScreenEven scaled " + factor + " w=" + resolution.width 
				+ " h=" + resolution.height + " x=" + resolution.scaleX 
				+ " y=" + resolution.scaleY);
		
		return resolution;
	}
	
	/**
	 * Initializes the Original mode.
	 */
	private ScaledResolution initOriginal()
	{
		// Create a new ScaledResolution object.
		ScaledResolution resolution = new ScaledResolution();

		resolution.width = originalWidth;
		resolution.height = originalHeight;
		// Keeps the original size at the baseline density, so the scale is 1.0 unless the original
		// size is 0, where 0/0 gives NaN.
		resolution.densityDpi = (int)DisplayMetrics.DENSITY_DEFAULT;
		resolution.scaleX = ((float)resolution.width) / (float)originalWidth;
		resolution.scaleY = ((float)resolution.height) / (float)originalHeight;
		
		MCSLogger.log("WLOffscreenMode", 
				"initOriginal scaled w=" + resolution.width + " h=" + resolution.height 
				+ " x=" + resolution.scaleX + " y=" + resolution.scaleY);
			
		return resolution;
	}

	/**
	 * Initializes the Scale Auto mode.
	 * @param displaymetrics the display metrics.
	 * @param smallestScreenWidthDp the smallest screen width in dp.
	 * @param screenWidthDp the screen width in dp.
	 */
	private ScaledResolution initScaleAuto(
			DisplayMetrics displaymetrics,
			int smallestScreenWidthDp,
			int screenWidthDp)
	{
		// Create a new ScaledResolution object.
		ScaledResolution resolution = new ScaledResolution();
		// densityDpi here is the larger of the two dp widths, not the display dpi.
		resolution.densityDpi = Math.max(smallestScreenWidthDp, screenWidthDp);
		
		// Calc the aspect ratios of the original and the physical resolutions.
		float ar1 = (float)originalWidth / (float)originalHeight;
		// Each original side is matched to the other metrics side. With metrics 1080x2340 and
		// original 800x480, scaleByWidth is 2340/800 = 2.925 and scaleByHeight is 1080/480 = 2.25.
		float scaleByWidth = (float)displaymetrics.heightPixels / (float)originalWidth;
		float scaleByHeight = (float)displaymetrics.widthPixels / (float)originalHeight;
		
		int scaledHeight1 = (int)((float)originalHeight * scaleByHeight);
		int scaledWidth1 = (int)((float)scaledHeight1 * ar1);
		int scaledWidth2 = (int)((float)originalWidth * scaleByWidth);
		int scaledHeight2 = (int)((float)scaledWidth2 / ar1);
		
		// The candidate with the larger area wins. In the example, about 1800x1080 loses to
		// 2340x1404, so the result can exceed the metrics along one side.
		boolean bFillWidth = scaledWidth1 * scaledHeight1 > scaledWidth2 * scaledHeight2;
		// Both axes share one factor, so the aspect ratio is kept.
		resolution.scaleX = bFillWidth ? scaleByHeight : scaleByWidth; 
		resolution.scaleY = bFillWidth ? scaleByHeight : scaleByWidth; 
		resolution.width = bFillWidth ? scaledWidth1 : scaledWidth2;
		resolution.height = bFillWidth ? scaledHeight1 : scaledHeight2;
		
		MCSLogger.log("WLOffscreenMode", 
				"initScaleAuto: Scaled W = " + resolution.width + " Scaled H = "+ resolution.height
				+ " scaleX = " + resolution.scaleX + " scaleY = " + resolution.scaleY);
		
		return resolution;
	}

	/**
	 * Initializes the Scale Original mode.
	 * @param context the context.
	 * @param display the default display.
	 * @param displaymetrics the display metrics.
	 * @param smallestScreenWidthDp the smallest screen width in dp.
	 * @param screenWidthDp the screen width in dp.
	 */
	private ScaledResolution initScaleOriginal(
			Context context,
			Display display,
			DisplayMetrics displaymetrics,
			int smallestScreenWidthDp,
			int screenWidthDp)
	{
		ScaledResolution resolution = new ScaledResolution();

		// Set the dpi.
		resolution.densityDpi = displaymetrics.densityDpi;

		// Calc the scaled width and height.
		resolution.width = (int)(((float)resolution.densityDpi / smallestScreenWidthDp) * (float)originalWidth);
		resolution.height = (int)(((float)resolution.densityDpi / screenWidthDp) * (float)originalHeight);
		
		// Calc the scale.
		resolution.scaleX = (float)resolution.width / (float)originalWidth;
		resolution.scaleY = (float)resolution.height / (float)originalHeight;
		
		MCSLogger.log("WLOffscreenMode", 
				"initScaleOriginal scaled w=" + resolution.width + " h=" + resolution.height 
				+ " x=" + resolution.scaleX + " y=" + resolution.scaleY);
			
		return resolution;
	}
	
	/**
	 * Initializes the Shrink Screen mode.
	 * @param context the context.
	 * @param display the default display.
	 * @param displaymetrics the display metrics.
	 * @param smallestScreenWidthDp the smallest screen width in dp.
	 * @param screenWidthDp the screen width in dp.
	 */
	private ScaledResolution initShrinkScreen(
			Context context, 
			Display display,
			DisplayMetrics displaymetrics, 
			int smallestScreenWidthDp, 
			int screenWidthDp)
	{
		// Create a new ScaledResolution object.
		ScaledResolution resolution = new ScaledResolution();
		Point size = new Point();		
		display.getRealSize(size);
		
		// Get the display width...
		int width = size.x;
		int height = size.y;
		
		if (height > width) 
		{
			// swap the width and height in case the screen is in portrait mode.
			width = height;
			height = size.x;
		}

		// Subtract the navigation bar height if needed.
		width -= navigationBarHeight;
		
		// Calc the aspect ration of the original resolution. 
		float ar = (float)originalWidth / (float)originalHeight;
		
		// Calc the aspect ration of the physical resolution. 
		float ar2 = (float)width / (float)height;
		// Inverse of grow: the whole image fits inside the screen. In the grow example the height
		// is held at 1080 and the width becomes about 1800, which fits within 2340.
		if(ar2 < ar)
		{
			// The physical resolution is taller than the original one. 
			// Set the modified width to be equal to the physical width of the screen. 
			resolution.width = width;
			// Calc the scaled height.
			resolution.height = (int)(1.0F / ar * (float)resolution.width);
		}
		else
		{
			// The physical resolution is wider than the original one.
			// Set the modified height to be equal to the physical height of the screen. 
			resolution.height = height;
			// Calc the scaled width.
			resolution.width = (int)((float)resolution.height * ar);
		}

		// Set the dpi.
		resolution.densityDpi = displaymetrics.densityDpi;
		
		// Calc the scale.
		resolution.scaleX = ((float)resolution.width) / (float)originalWidth;
		resolution.scaleY = ((float)resolution.height) / (float)originalHeight;
		
		MCSLogger.log("WLOffscreenMode", 
				"initShrinkScreen scaled w=" + resolution.width + " h=" + resolution.height 
				+ " x=" + resolution.scaleX + " y=" + resolution.scaleY);
		
		return resolution;
	}
	
	/**
	 * Initializes the Shrink Screen Even mode.
	 * @param context the context.
	 * @param display the default display.
	 * @param displaymetrics the display metrics.
	 * @param smallestScreenWidthDp the smallest screen width in dp.
	 * @param screenWidthDp the screen width in dp.
	 * @param factor the aligning factor
	 */
	private ScaledResolution initShrinkScreenEven(
			Context context, 
			Display display,
			DisplayMetrics displaymetrics, 
			int smallestScreenWidthDp, 
			int screenWidthDp, 
			int factor)
	{
		// Create a new ScaledResolution object.
		ScaledResolution resolution = new ScaledResolution();
		Point size = new Point();		
		display.getRealSize(size);
		
		// Get the display width...
		int width = size.x;
		int height = size.y;
		
		if (height > width) 
		{
			// swap the width and height in case the screen is in portrait mode.
			width = height;
			height = size.x;
		}

		// Subtract the navigation bar height if needed.
		width -= navigationBarHeight;
		
		// Calc the aspect ration of the original resolution. 
		float ar = (float)originalWidth / (float)originalHeight;
		
		// Calc the aspect ration of the physical resolution. 
		float ar2 = (float)width / (float)height;
		// Uses the shrink branch of alignSize. With a height of 1080 and a step of 240,
		// 1080/240 = 4, giving 960; the width becomes 1600 and the scale 2.0.
		if(ar2 < ar)
		{
			// The physical resolution is taller than the original one.
			// Set the modified width to be equal to the canvas width of the screen. 
			// Align the width using the factor.
			resolution.width = alignSize(width, originalWidth / factor, false);
			// Calc the scaled height.
			resolution.height = (int)(1.0F / ar * (float)resolution.width);
		}
		else
		{
			// The physical resolution is wider than the original one.
			// Set the modified height to be equal to the physical height of the screen. 
			// Align the height using the factor.
			resolution.height = alignSize(height, originalHeight / factor, false);
			// Calc the scaled width.
			resolution.width = (int)((float)resolution.height * ar);
		}

		// Set the dpi.
		resolution.densityDpi = displaymetrics.densityDpi;
		
		// Calc the scale.
		resolution.scaleX = ((float)resolution.width) / (float)originalWidth;
		resolution.scaleY = ((float)resolution.height) / (float)originalHeight;
		
		MCSLogger.log("WLOffscreenMode", 
				"initShrinkScreenEven scaled " + factor + " w=" + resolution.width 
				+ " h=" + resolution.height + " x=" + resolution.scaleX 
				+ " y=" + resolution.scaleY);
		
		return resolution;
	}

	/**
	 * Aligns a given size to the grid using the given factor.
	 */
	private static int alignSize (int x, int factor, boolean isGrow) 
	{
		int rc;

		if (isGrow) 
		{
			rc = (x + (factor-1)) / factor;
		}
		else 
		{
			rc = x / factor;
		}
		
		rc *= factor;

		return rc;
	}
	
	/**
	 * Returns the scaled dpi ratio.
	 * @return the scaled dpi ratio.
	 */
	public int getScaledDpi()
	{
		// All getters read resolution, which is null until configure or reset.
		return resolution.densityDpi;
	}
	
	/**
	 * Returns the scaled X ratio.
	 * @return the scaled X ratio.
	 */
	public float getScaleX()
	{
		return resolution.scaleX;
	}

	/**
	 * Returns the scaled Y ratio.
	 * @return the scaled Y ratio.
	 */
	public float getScaleY()
	{
		return resolution.scaleY;
	}
	
	/**
	 * Returns the scaled image height.
	 * @return the scaled image height.
	 */
	public int getScaledHeight()
	{
		return resolution.height;
	}
	
	/**
	 * Returns the scaled image width.
	 * @return the scaled image width.
	 */
	public int getScaledWidth()
	{
		return resolution.width;
	}	
	
	/**
	 * Returns TRUE if the resolution is the original and FALSE otherwise.
	 * @return TRUE if the resolution is the original and FALSE otherwise.
	 */
	public boolean isOriginal()
	{
		// Compares the resolved mode, so configuring with RM_DEFAULT reports false because it
		// became RM_AUTO. After reset this is true.
		return mode == ResolutionMode.RM_ORIGINAL;
	}
	
	/**
	 * Configures the object.
	 * @param mode the configuration mode.
	 * @param width the original width of the image
	 * @param height the original height of the image
	 * @param ApplicationContext the application context.
	 * @param displaymetrics the display metrics.
	 * @param smallestScreenWidthDp the smallest screen width in dp.
	 * @param screenWidthDp the screen width in dp.
	 */
	public boolean configure(
			ResolutionMode mode, 
			int width,
			int height,
			Context ApplicationContext,
			DisplayMetrics displaymetrics,
			int smallestScreenWidthDp,
			int screenWidthDp)
	{
		// A null mode passes through here, and the switch below then throws NullPointerException.
		this.mode = mode == ResolutionMode.RM_DEFAULT ? DEFAULT_MODE :mode;
		// A zero width or height does not throw. The float divisions below give Infinity or NaN,
		// and the int casts turn those into extremes or 0.
		originalWidth = width;
		originalHeight = height;
		
		// Get the Display object.
		WindowManager wm = (WindowManager)(ApplicationContext.getSystemService(Context.WINDOW_SERVICE));
		Display display = wm.getDefaultDisplay();

		// Get the id of the system resource with the name "navigation_bar_height".
		Resources res = ApplicationContext.getResources();
		// A result of 0 means the platform dimen was not found, and the bar is then treated as 0
		// px.
		int resourceId = res.getIdentifier("navigation_bar_height","dimen", "android");

		// If found get its value.
		if (resourceId > 0) 
		{
			navigationBarHeight = res.getDimensionPixelSize(resourceId);
		}
		else 
		{
			navigationBarHeight = 0;
		}
		
		// Only the grow and shrink modes read the real display size and navigationBarHeight.
		switch(this.mode)
		{	
			case RM_AUTO:
				resolution = initScaleAuto(displaymetrics, smallestScreenWidthDp, screenWidthDp);
				break;
			case RM_SCALE_ORIGINAL:
				resolution = initScaleOriginal(ApplicationContext, display, displaymetrics, smallestScreenWidthDp, screenWidthDp);
				break;
			case RM_GROW_SCREEN:
				resolution = initGrowScreen(ApplicationContext, display, displaymetrics, smallestScreenWidthDp, screenWidthDp);
				break;
			case RM_GROW_SCREEN_EVEN:
				resolution = initGrowScreenEven(ApplicationContext, display, displaymetrics, smallestScreenWidthDp, screenWidthDp, 2);
				break;
			case RM_SHRINK_SCREEN:
				resolution = initShrinkScreen(ApplicationContext, display, displaymetrics, smallestScreenWidthDp, screenWidthDp);
				break;
			case RM_SHRINK_SCREEN_EVEN:
				resolution = initShrinkScreenEven(ApplicationContext, display, displaymetrics, smallestScreenWidthDp, screenWidthDp, 2);
				break;
			// RM_DEFAULT was already replaced above and only reaches here if DEFAULT_MODE itself
			// is RM_DEFAULT.
			case RM_DEFAULT:
			case RM_ORIGINAL:
			default:
				resolution = initOriginal();
		}
		
		// Every init method shown returns a new object, so this is always true.
		return resolution != null;
	}
	
	/**
	 * Resets the object to it's default state.
	 */
	public void reset()
	{
		// Leaves a non-null resolution with a zero size, zero scales and the default dpi.
		// navigationBarHeight is kept.
		mode = ResolutionMode.RM_ORIGINAL;
		originalWidth = 0;
		originalHeight = 0;
		resolution = new ScaledResolution();
		resolution.densityDpi = (int)DisplayMetrics.DENSITY_DEFAULT;
	}
}
