package icons;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.graphics.drawable.IconCompat;

import app.navigation.NavAdvice;
import hr.zalritro.arthur.common.Natives;

/**
 * Bitmaps of the engine's icons: the engine draws each SVG symbol into the bitmap that it is
 * handed. The icon methods give null when the engine drew nothing, and the callers fall back.
 */
public abstract class IconHelper {
    /**
     * The advice's icons drawn over each other in the given colour; null when the engine drew none.
     */
    public static Bitmap createAdviceBitmap(NavAdvice advice, String color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        boolean drawn = false;
        for (Object o : advice.icons) {
            drawn |= Natives.svgImageOfType1(bitmap, ((NavAdvice.Icon) o).symbol, color);
        }
        return drawn ? bitmap : null;
    }

    public static IconCompat createAdviceIcon(NavAdvice advice, String color, int width, int height) {
        return iconOf(createAdviceBitmap(advice, color, width, height));
    }

    /** A symbol given as "file.svg#id". */
    public static IconCompat createIcon(String symbol, String color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return iconOf(Natives.svgImageOfType1(bitmap, symbol, color) ? bitmap : null);
    }

    /** A place or category symbol. */
    public static IconCompat createPoiIcon(String symbol, String color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return iconOf(Natives.svgImageOfType2(bitmap, symbol, color) ? bitmap : null);
    }

    /** The lanes go to the engine as "laneInfo:maskedLaneInfo" pairs, e.g. "6:2,2:0". */
    public static IconCompat createLanesIcon(int width, int height, String color, int[] laneInfo, int[] maskedLaneInfo) {
        StringBuilder lanes = new StringBuilder();
        for (int i = 0; i < laneInfo.length; i++) {
            if (i > 0) lanes.append(',');
            lanes.append(laneInfo[i]).append(':')
                    .append(maskedLaneInfo != null && i < maskedLaneInfo.length ? maskedLaneInfo[i] : 0);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        boolean drawn = Natives.lanesImage(bitmap, new int[] {width, height}, new int[] {Color.parseColor(color)}, lanes.toString());
        return iconOf(drawn ? bitmap : null);
    }

    /** The engine's view of the next junction. */
    public static IconCompat createJunctionIcon(int width, int height, String color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return iconOf(Natives.junctionImage(bitmap) ? bitmap : null);
    }

    private static IconCompat iconOf(Bitmap bitmap) {
        return bitmap == null ? null : IconCompat.createWithBitmap(bitmap);
    }
}
