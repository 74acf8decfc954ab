package com.dortario.jalakkebo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the content view, makes R.id.toolbar the action bar, shows Up
 * when a parent screen can be reached, hands the toolbar's colors to the subclass, and adds the
 * common menu that leads to the About screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen has a parent among the app's activities, remembering the answer per
	 * class so it is worked out once.
	 */
	static class ParentReachability
	{
		private final Map<String, Boolean> reachable = new HashMap<>();

		boolean isReachable(Activity activity, String style)
		{
			String className = activity.getClass().getName();
			Boolean known = reachable.get(className + "/" + style);
			if (known == null)
			{
				known = false;
				if (activity instanceof AndromoActivity)
				{
					for (String name : ((AndromoActivity) activity).getParentClassNamesArray())
					{
						String parentName = activity.getPackageName() + "." + name;
						if (!parentName.equals(className) && classExists(parentName))
						{
							known = true;
							break;
						}
					}
				}
				reachable.put(className + "/" + style, known);
			}
			return known;
		}

		private static boolean classExists(String className)
		{
			try
			{
				Class.forName(className);
				return true;
			}
			catch (ClassNotFoundException e)
			{
				return false;
			}
		}
	}

	protected Toolbar toolbar;

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Called with the toolbar's color and its text color, or -1 for a color that is not known.
	 */
	protected void onToolbarSwatchReady(int color, int textColor)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled())
		{
			toolbar = findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
			}
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			boolean up = isParentReachable() || isDetailActivity();
			actionBar.setDisplayHomeAsUpEnabled(up);
			actionBar.setHomeButtonEnabled(up);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark});
		int color = colors.getColor(0, -1);
		int windowColor = colors.getColor(1, -1);
		colors.recycle();

		if (getHandleCustomWindowColor() && windowColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			getWindow().setStatusBarColor(windowColor);
		}
		onToolbarSwatchReady(color, -1);
	}

	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean hideAbout)
	{
		if (!hideAbout)
		{
			menuInflater.inflate(R.menu.andromo_common_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.about)
		{
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}
}
