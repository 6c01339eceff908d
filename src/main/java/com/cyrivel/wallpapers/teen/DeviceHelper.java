/*
 * Fixed answers about how wallpaper is set on this device, plus a way to open the system's
 * set-wallpaper screen.
 */
package com.cyrivel.wallpapers.teen;

import android.content.Context;
import android.content.Intent;

public final class DeviceHelper
{
    // Only devices below API 9 need the chooser, and this app supports none of them.
    public static boolean useWallpaperChooser()
    {
        return false;
    }

    // No device of this app has a wallpaper picker of its own to fall back on.
    public static boolean hasWallpaperFallback()
    {
        return false;
    }

    public static void openWallpaperFallback(Context context)
    {
        // Without FLAG_ACTIVITY_NEW_TASK this start needs an activity context, and an application
        // context generally throws here.
        context.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
