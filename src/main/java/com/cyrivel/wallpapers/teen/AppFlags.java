/*
 * Gives an app-wide switch a fixed value, so wallpaper features always stay on.
 */
package com.cyrivel.wallpapers.teen;

public final class AppFlags
{
    // Wallpaper is on in this app.
    public static boolean isWallpaperDisabled()
    {
        return false;
    }
}
