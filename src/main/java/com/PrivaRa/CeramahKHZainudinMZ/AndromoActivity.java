/*
 * Adds an About item to every subclass's options menu and opens AndromoAboutActivity when that
 * item is chosen. Subclasses that add menu items of their own must call super to keep the About
 * item.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the app's screens: its options menu opens the About screen.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_about, Menu.NONE, R.string.menu_about);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            // Consumes the About item here; every other id falls through to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
