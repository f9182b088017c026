package com.mivorio.dev653890.app655689;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Overrides a() with an empty body, so this fragment adds nothing itself.
     */
    @Override
    public final void a() {

    }

}
