package com.dortario.jalakkebo;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeUtils
{
	/**
	 * The color that the theme gives attr, or 0 when it gives none.
	 */
	public static int getColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/**
	 * The resource id that the theme gives attr, or 0 when it gives none.
	 */
	public static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	public static String getThemeName(Context context, int resId)
	{
		return context.getResources().getResourceEntryName(resId);
	}

	/**
	 * White icons on a dark theme, dark grey ones on a light theme.
	 */
	public static int getIconColor(String themeName)
	{
		return isDark(themeName) ? 0xFFFFFFFF : 0xDE000000;
	}

	/**
	 * The icon color dimmed, for an indicator that is off.
	 */
	public static int getIndicatorColor(String themeName, int iconColor)
	{
		return (iconColor & 0x00FFFFFF) | (isDark(themeName) ? 0x80000000 : 0x61000000);
	}

	private static boolean isDark(String themeName)
	{
		return themeName != null && themeName.contains("Dark");
	}
}
