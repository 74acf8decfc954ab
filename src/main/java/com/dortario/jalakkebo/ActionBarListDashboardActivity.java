/*
 * Abstract DashboardActivity base whose concrete subclasses must handle adapter-view item clicks.
 */
package com.dortario.jalakkebo;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
