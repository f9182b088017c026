package com.mivorio.dev653890.app655689;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Overrides onCreatePreferences() with an empty body, so this fragment adds nothing itself.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

}
