package com.dortario.jalakkebo;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppVersion
{
    /**
     * The versionName of the installed package, or an empty string when the package manager
     * does not know it.
     */
    public static String getVersionName(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }
}
