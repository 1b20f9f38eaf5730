package com.talvario.drivewell.app;

import com.talvario.drivewell.R;
import com.talvario.sdk.util.Sp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Diagnostics: the SDK and app preferences, one "key = value" row each, sorted by key.
 */
public class SharedPreferencesFragment extends DwRxFragment {

    public static DwFragment newInstance() {
        return new SharedPreferencesFragment();
    }

    public SharedPreferencesFragment() {
        mLayoutResId = R.layout.screen_list;
        mTitleResId = R.string.shared_preferences_title;
    }

    @Override
    public void configureUI() {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, ?> e : new TreeMap<>(Sp.get(mActivity).getAll()).entrySet()) {
            rows.add("SDK " + e.getKey() + " = " + e.getValue());
        }
        for (Map.Entry<String, ?> e : new TreeMap<>(AppPrefs.get(mActivity).getAll()).entrySet()) {
            rows.add("App " + e.getKey() + " = " + e.getValue());
        }
        showRows(rows);
    }
}
