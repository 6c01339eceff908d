/*
 * Builds its whole screen in code: one ImageView fitted to the screen, decoded from the photo file
 * that the index picks out of the gallery's asset folder.
 */
package com.cyrivel.wallpapers.teen;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** Shows one photo of the gallery full-screen: the one at the intent's "index_position". */
public class Gallery87074_Content extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A missing extra gives 0, the first photo, and an index past the end of photo_files
        // throws when the array is read.
        int index = getIntent().getIntExtra("index_position", 0);
        String[] photoFiles = getResources().getStringArray(R.array.Gallery87074_photo_files);

        ImageView photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);

        try (InputStream input = getAssets().open("Gallery87074/gallery_0/" + photoFiles[index]))
        {
            photo.setImageBitmap(BitmapFactory.decodeStream(input));
        }
        catch (IOException e)
        {
            // On a read failure the stack trace is printed and the screen shows an empty view.
            e.printStackTrace();
        }

        setContentView(photo);
    }
}
