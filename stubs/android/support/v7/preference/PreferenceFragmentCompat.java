package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Stand-in for the support library's PreferenceFragmentCompat: a platform Fragment that calls its
 * abstract onCreatePreferences when it is created, where the preferences would be built.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    /**
     * The root key is always null; the support library reads it from arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No root key: the whole preference hierarchy.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
