package icons;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.graphics.drawable.IconCompat;

import app.navigation.NavAdvice;

import hr.zalritro.arthur.common.Natives;

/**
 * Icons for the car screens and notifications. The engine paints each into a new bitmap; when it
 * cannot (unknown symbol, no engine), the result is null and the callers use a fallback.
 */
public class IconHelper
{
	/** A symbol given as "file.svg#id", in the given colour. */
	public static IconCompat createIcon(String symbol, String color, int width, int height)
	{
		return svgIcon(1, symbol, color, width, height);
	}

	/** A place or category symbol. */
	public static IconCompat createPoiIcon(String symbol, String color, int width, int height)
	{
		return svgIcon(2, symbol, color, width, height);
	}

	public static IconCompat createAdviceIcon(NavAdvice advice, String color, int width, int height)
	{
		return iconOf(createAdviceBitmap(advice, color, width, height));
	}

	/** The advice's symbols painted over each other. */
	public static Bitmap createAdviceBitmap(NavAdvice advice, String color, int width, int height)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		boolean painted = false;
		for (Object icon : advice.icons)
			painted |= Natives.svgImage(1, bitmap, ((NavAdvice.Icon) icon).symbol, color);
		return painted ? bitmap : null;
	}

	/** The lanes go to the engine as "laneInfo:maskedLaneInfo" pairs, e.g. "6:2,2:0". */
	public static IconCompat createLanesIcon(int width, int height, String color, int[] laneInfo, int[] maskedLaneInfo)
	{
		StringBuilder lanes = new StringBuilder();
		for (int i = 0; i < laneInfo.length; i++)
		{
			if (i > 0) lanes.append(',');
			lanes.append(laneInfo[i]).append(':').append(maskedLaneInfo != null && i < maskedLaneInfo.length ? maskedLaneInfo[i] : 0);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		boolean painted = Natives.lanesImage(bitmap, new int[] {width, height}, new int[] {Color.parseColor(color)}, lanes.toString());
		return painted ? iconOf(bitmap) : null;
	}

	/** The engine's view of the next junction. */
	public static IconCompat createJunctionIcon(int width, int height, String color)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return Natives.junctionImage(bitmap) ? iconOf(bitmap) : null;
	}

	private static IconCompat svgIcon(int type, String symbol, String color, int width, int height)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return Natives.svgImage(type, bitmap, symbol, color) ? iconOf(bitmap) : null;
	}

	private static IconCompat iconOf(Bitmap bitmap)
	{
		return bitmap == null ? null : IconCompat.createWithBitmap(bitmap);
	}
}
