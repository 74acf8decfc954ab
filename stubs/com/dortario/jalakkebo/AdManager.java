// Stand-in for the ad service: it shows no ads and leaves the ad layout empty.
package com.dortario.jalakkebo;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager
{
    public static void loadContentAd(Activity activity, LinearLayout adLayout)
    {
    }

    public static void onActivityRestart()
    {
    }
}
