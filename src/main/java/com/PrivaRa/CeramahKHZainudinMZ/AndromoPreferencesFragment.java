package com.PrivaRa.CeramahKHZainudinMZ;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Final with an empty body, so subclasses cannot override a().
     */
    @Override
    public final void a() {
    }
}
