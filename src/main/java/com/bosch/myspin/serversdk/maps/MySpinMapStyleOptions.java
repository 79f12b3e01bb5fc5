package com.bosch.myspin.serversdk.maps;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import com.bosch.myspin.serversdk.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MySpinMapStyleOptions {

    @NonNull
    private final String mStyleJson;

    /**
     * Creates new map style options from JSON.
     *
     * @param json The JSON string.
     */
    public MySpinMapStyleOptions(@NonNull String json) {
        // Null fails immediately with this message. Any other string is kept unchanged and
        // returned by toString.
        mStyleJson = Objects.requireNonNull(json, "json parameter mustn't be null");
    }

    /**
     * Loads new map style options from a raw style resource.
     *
     * @param context Context object is used to access resources.
     * @param resId   Style resource id.
     * @throws Resources.NotFoundException Unable to access resource.
     */
    public static MySpinMapStyleOptions loadRawResourceStyle(@NonNull Context context, int resId) {
        Objects.requireNonNull(context, "Context mustn't be null");
        StringWriter stringWriter = new StringWriter();
        // Try-with-resources closes the reader and the stream on return and on failure alike.
        try (
                InputStream inputStream = context.getResources().openRawResource(resId);
                BufferedReader fileReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
        ) {
            // The resource is copied in 1024-char chunks. A 2500-char file takes reads of 1024,
            // 1024 and 452. An empty resource gives an empty style string.
            char[] cbuf = new char[1024];
            int read;
            while ((read = fileReader.read(cbuf)) != -1) {
                stringWriter.write(cbuf, 0, read);
            }
            return new MySpinMapStyleOptions(stringWriter.toString());
        } catch (IOException e) {
            Logger.logWarning(Logger.LogComponent.Maps, "Couldn't read resource");
            throw new Resources.NotFoundException("Resource file cannot be read");
        }
    }

    @NonNull
    @Override
    public String toString() {
        return mStyleJson;
    }
}
