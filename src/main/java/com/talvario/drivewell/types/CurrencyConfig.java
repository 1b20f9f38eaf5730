package com.talvario.drivewell.types;

import com.google.gson.annotations.SerializedName;

/**
 * Remote currency config: currency code (e.g. USD) and locale (e.g. en_US).
 */
public class CurrencyConfig {
    @SerializedName("currency_code")
    public String currencyCode;

    @SerializedName("locale")
    public String locale;
}
