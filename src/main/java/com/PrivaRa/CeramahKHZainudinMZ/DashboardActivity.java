package com.PrivaRa.CeramahKHZainudinMZ;

/**
 * Base of the dashboard screens, which this app has none of.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
