/*
 * A lazily created singleton around an LruCache. getDrawable serves hits, and on a miss it runs
 * the caller's ImageLoadTask, which decodes the image and stores it back through put.
 */
package com.cyrivel.wallpapers.teen;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/** The app's one memory cache of decoded thumbnails, keyed by asset path. */
public final class BitmapCache
{
    private static BitmapCache instance;

    private final LruCache<String, BitmapDrawable> cache;

    private BitmapCache()
    {
        // An eighth of the heap, counted in kilobytes.
        cache = new LruCache<String, BitmapDrawable>((int)(Runtime.getRuntime().maxMemory() / 1024 / 8))
        {
            @Override
            protected int sizeOf(String key, BitmapDrawable value)
            {
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    /**
     * Synchronized because ImageLoadTask reaches this from its background thread, so only one
     * instance is ever built.
     */
    public static synchronized BitmapCache getInstance(Context context)
    {
        if (instance == null)
            instance = new BitmapCache();

        return instance;
    }

    /** Returns the cached drawable, or starts the task that loads it and returns null. */
    public BitmapDrawable getDrawable(String assetPath, ImageLoadTask task)
    {
        BitmapDrawable drawable = cache.get(assetPath);

        if (drawable == null)
            task.execute();

        return drawable;
    }

    void put(String assetPath, BitmapDrawable drawable)
    {
        cache.put(assetPath, drawable);
    }
}
