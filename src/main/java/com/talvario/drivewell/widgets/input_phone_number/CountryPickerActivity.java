package com.talvario.drivewell.widgets.input_phone_number;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a country from a filterable list; the result carries it as EXTRAS_COUNTRY.
 */
public class CountryPickerActivity extends Activity {
    public static final String EXTRAS_COUNTRY = "EXTRAS_COUNTRY";

    public final List<Country> mAll = Country.all();
    public final List<Country> mShown = new ArrayList<>();
    public ArrayAdapter<Country> mAdapter;

    public static Intent getIntent(Context context, Country current) {
        Intent intent = new Intent(context, CountryPickerActivity.class);
        intent.putExtra(EXTRAS_COUNTRY, current);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setHint(android.R.string.search_go);
        layout.addView(search);
        ListView list = new ListView(this);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);

        mShown.addAll(mAll);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mShown);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            result.putExtra(EXTRAS_COUNTRY, mShown.get(position));
            setResult(RESULT_OK, result);
            finish();
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
    }

    public void filter(String query) {
        String q = query.trim().toLowerCase();
        mShown.clear();
        for (Country country : mAll) {
            if (q.isEmpty() || country.name.toLowerCase().contains(q) || country.iso.equalsIgnoreCase(q)
                    || ("+" + country.callingCode).startsWith(q)) {
                mShown.add(country);
            }
        }
        mAdapter.notifyDataSetChanged();
    }
}
