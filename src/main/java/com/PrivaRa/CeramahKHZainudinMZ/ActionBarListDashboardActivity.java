/*
 * Abstract base that pairs DashboardActivity with list item-click handling, leaving onItemClick to
 * subclasses.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {
}
