package com.dortario.jalakkebo;

import android.content.Context;

public final class ActivityTitles
{
	/**
	 * The title of the activity at index in activity_000_classes: its "<class>_activity_title"
	 * string, or the app's name when it has none.
	 */
	public static String getTitle(Context context, int index)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length)
		{
			int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
					context.getPackageName());
			if (id != 0)
			{
				return context.getString(id);
			}
		}
		return context.getString(R.string.app_name);
	}
}
