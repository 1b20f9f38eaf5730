package com.talvario.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.Set;

/**
 * Loads the country the phone is in and checks it against the configured valid countries.
 */
public class CountryValidator {
    public static final String CURRENT_COUNTRY_KEY = "current_country_code";
    private static CountryValidator instance;
    public final CoreEnv env;

    public CountryValidator(CoreEnv env) {
        this.env = env;
    }

    public static synchronized CountryValidator getInstance(CoreEnv env) {
        if (instance == null) {
            instance = new CountryValidator(env);
            instance.load(env.getContext());
        }
        return instance;
    }

    /** Stores the network country, or the SIM country when there is no network. */
    public void load(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = null;
        if (tm != null) {
            country = tm.getNetworkCountryIso();
            if (country == null || country.isEmpty()) {
                country = tm.getSimCountryIso();
            }
        }
        if (country != null && !country.isEmpty()) {
            country = country.toUpperCase(Locale.US);
            if (!country.equals(env.getSp().getString(CURRENT_COUNTRY_KEY, null))) {
                CLog.i("CountryValidator", null, "country " + country, null);
                env.getSp().edit().putString(CURRENT_COUNTRY_KEY, country).apply();
            }
        }
    }

    /** Valid when no countries are configured, the country is unknown, or it is listed. */
    public boolean isValid() {
        Set<String> valid = env.getConfiguration().getValidCountries();
        if (valid == null || valid.isEmpty()) {
            return true;
        }
        String country = env.getSp().getString(CURRENT_COUNTRY_KEY, null);
        if (country == null) {
            return true;
        }
        for (String c : valid) {
            if (c.trim().equalsIgnoreCase(country)) {
                return true;
            }
        }
        return false;
    }
}
