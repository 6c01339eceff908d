// Stand-in for the ad network's banner loader: it shows no ad and leaves the ad area empty.
package com.cyrivel.wallpapers.teen;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBannerLoader
{
    public static void load(Activity activity, LinearLayout adLayout)
    {
    }
}
