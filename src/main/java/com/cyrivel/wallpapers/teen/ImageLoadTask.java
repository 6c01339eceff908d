/*
 * Created per cache miss by BitmapCache.getDrawable. doInBackground decodes the asset and stores
 * it in the shared cache off the main thread, and onPostExecute then applies it on the main thread
 * if the view still wants it.
 */
package com.cyrivel.wallpapers.teen;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset off the main thread into BitmapCache. The image is set on the view only while
 * the view's tag still names the asset: a recycled view tagged with another path keeps its own.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable>
{
    private final ImageView imageView;
    private final String assetPath;

    public ImageLoadTask(ImageView imageView, String assetPath)
    {
        this.imageView = imageView;
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params)
    {
        Resources resources = imageView.getContext().getResources();

        try (InputStream input = resources.getAssets().open(assetPath))
        {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            // decodeStream gives null for data it can't decode, so nothing is cached and
            // onPostExecute leaves the view alone.
            if (bitmap == null)
                return null;

            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            // The cache is filled even if the view has since been recycled, so the next
            // getDrawable for this path is a hit.
            BitmapCache.getInstance(imageView.getContext()).put(assetPath, drawable);
            return drawable;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable)
    {
        if (drawable != null && assetPath.equals(imageView.getTag()))
        {
            imageView.setImageDrawable(drawable);
            // Clearing the tag marks the view as filled, so another task for the same path that
            // finishes later no longer matches and doesn't set it again.
            imageView.setTag(null);
        }
    }
}
