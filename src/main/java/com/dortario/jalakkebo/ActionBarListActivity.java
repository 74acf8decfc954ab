/*
 * Abstract activity base; concrete subclasses must handle adapter-view item clicks.
 */
package com.dortario.jalakkebo;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}
