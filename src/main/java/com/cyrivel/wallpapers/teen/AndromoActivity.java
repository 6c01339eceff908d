/*
 * Base for the app's screens. onCreate has the subclass set its layout, then calls loadAds only
 * when the subclass enables ads. initNavigation puts the subclass's title and subtitle on the
 * action bar.
 */
package com.cyrivel.wallpapers.teen;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class AndromoActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout is set here, so subclasses can look up their views right after super.onCreate.
        initLayout();

        if (isAdsEnabled())
            loadAds();
    }

    protected void initNavigation()
    {
        // Only single screens are built: isTabbed() is false, so no tabs are added.
        ActionBar actionBar = getActionBar();

        // getActionBar gives null when the window has no action bar, and then no title or subtitle
        // is set.
        if (actionBar != null)
        {
            actionBar.setTitle(getTitleText());
            actionBar.setSubtitle(getSubtitle());
        }
    }

    public void loadAds()
    {
    }

    protected abstract boolean isTabbed();

    public abstract String[] getActivityClassNames();

    protected abstract String getSubtitle();

    protected abstract String getTitleText();

    protected abstract boolean isAdsEnabled();

    protected abstract void initLayout();

    public static class AdSettings
    {
        // The key names the screen's ad network; "none" means the screen shows no ads.
        public boolean isEnabled(Context context, String key)
        {
            // Comparing from the literal also covers a null key, which is not "none" and so counts
            // as enabled.
            return !"none".equals(key);
        }
    }
}
