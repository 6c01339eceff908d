/*
 * Reads the saved image index from the preferences file named after the package, private to this
 * app.
 */
package com.cyrivel.wallpapers.teen;

import android.content.Context;

public final class ImageIndexPrefs
{
    static final String KEY_IMAGE_INDEX = "image_index";

    // The saved image index, or -1 when none is saved.
    public static int readIndex(Context context)
    {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getInt(KEY_IMAGE_INDEX, -1);
    }
}
