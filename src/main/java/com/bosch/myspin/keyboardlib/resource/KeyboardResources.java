/*
 * Static access point for bitmaps, typeface bytes and target display metrics, all delegated to a
 * single process-wide ResourcesProvider set through setsResourcesProvider. Until a provider is
 * set, bitmaps and metrics come back null and typeface data is an empty array.
 */
package com.bosch.myspin.keyboardlib.resource;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class KeyboardResources {
    public interface ResourcesProvider
    {
        Bitmap getBitmap(int pKey, DisplayMetrics pUsedMetrics);

        @NonNull
        byte[] getTypeFace(int pKey);

        DisplayMetrics getTargetDisplayMetrics();
    }

    private static ResourcesProvider provider = null;

    public static void setsResourcesProvider(ResourcesProvider provider)
    {
        KeyboardResources.provider = provider;
    }

    @Nullable
    public static Bitmap loadBitmap(DisplayMetrics pTargetDisplayMetrics, int pKey)
    {
        // The field is read once into a local, so the null check and the call use the same
        // provider even if another thread replaces it in between.
        ResourcesProvider current = provider;
        if(current != null)
            return current.getBitmap(pKey,pTargetDisplayMetrics);
        return null;
    }

    @NonNull
    public static byte[] getTypeFaceData(int pKey)
    {
        ResourcesProvider current = provider;
        if(current != null)
            return current.getTypeFace(pKey);
        return new byte[0];
    }

    public static DisplayMetrics getTargetDisplayMetrics()
    {
        ResourcesProvider current = provider;
        if(current != null)
            return current.getTargetDisplayMetrics();
        return null;
    }
}
