/*
 * Abstract base that pairs AndromoActivity with list item-click handling, leaving onItemClick to
 * subclasses.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity
        implements AdapterView.OnItemClickListener {
}
