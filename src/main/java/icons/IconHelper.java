package icons;

import android.graphics.Bitmap;

import app.navigation.NavAdvice;
import hr.zalritro.arthur.common.Natives;

/**
 * Bitmaps of the engine's icons: the engine draws each SVG symbol into the bitmap that it is
 * handed.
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
}
