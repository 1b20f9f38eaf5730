/*
 * Builds the values shown on the rewards screens: the next reward distribution day, currency
 * amounts, display labels, and the reward card and reward settings objects. Each config getter
 * first builds a default object from app resources. It then reads a JSON string from ConfigUtils
 * under a resource-named key and parses it with Gson; when that yields an object, the defaults are
 * merged into it through setDefaults. A missing, empty or unparsable value leaves the defaults
 * alone. formatCurrency uses getRewardCardConfig for its rounding and symbol rules, and getLocale,
 * whose currency-to-locale table is read from resources once and cached in a static field.
 */
package com.talvario.drivewell.util;

import android.content.Context;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.types.CurrencyConfig;
import com.talvario.drivewell.types.RewardCardConfig;
import com.talvario.drivewell.types.RewardSettings;
import com.talvario.sdk.CLog;
import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class RewardUtils {
    public static final String TAG = RewardUtils.class.getSimpleName();
    /**
     * Maps each score-metric name accepted in the config to the string resource id of its label;
     * filled once when the class loads and read by getRewardScoreMetric.
     */
    public static HashMap<String, Integer> rewardScoreMap = createRewardScoreMap();
    /**
     * Currency code to locale id cache; it stays null until the first getLocale call builds it
     * from resources, and later calls reuse it.
     */
    public static HashMap<String, String> currencyLocaleMap;

    public static String calculateRewardDistributeDate(Context context, String programStartDate, int rewardIntervalDays) throws ParseException {
        // The start date must match this UTC pattern exactly, with a literal 'T' and trailing 'Z',
        // or parse throws ParseException.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        Date startDate = formatter.parse(programStartDate);

        // Number of whole reward intervals between the program start and now
        long daysSinceStart = Math.abs(startDate.getTime() - now.getTime()) / 86400000L;
        long intervalDays = rewardIntervalDays;
        // daysSinceStart has already dropped any partial day (86400000 ms each), and this division
        // drops any partial interval; e.g. 20 days with a 7-day interval gives 2. A zero interval
        // throws ArithmeticException.
        long intervalsElapsed = daysSinceStart / intervalDays;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // Anchors on start plus intervalsElapsed whole intervals, the last boundary not after now;
        // the day count is cast to int for Calendar.add.
        calendar.add(Calendar.DAY_OF_YEAR, (int) (intervalDays * intervalsElapsed));
        Date distributeDate = calendar.getTime();
        // A boundary already in the past is moved one interval on, so the result is the next
        // distribution day; with a 7-day interval, start plus 14 days becomes start plus 21 days.
        if (distributeDate.before(now)) {
            calendar.add(Calendar.DATE, rewardIntervalDays);
            distributeDate = calendar.getTime();
        }

        // Date.toString gives text in the 'EEE MMM dd HH:mm:ss zzz yyyy' form in the device time
        // zone, which is the exact pattern formatDate parses back before it reformats.
        return formatDate(context, distributeDate.toString());
    }

    public static HashMap<String, Integer> createRewardScoreMap() {
        HashMap<String, Integer> scoreMap = new HashMap<>();
        scoreMap.put("user_score", R.string.reward_score_overall);
        scoreMap.put("user_score_accel", R.string.reward_score_accel);
        scoreMap.put("user_score_brake", R.string.reward_score_brake);
        scoreMap.put("user_score_turn", R.string.reward_score_turn);
        scoreMap.put("user_score_speeding", R.string.reward_score_speed);
        scoreMap.put("user_score_phone_motion", R.string.reward_score_phone_motion);
        scoreMap.put("user_score_night", R.string.reward_score_night);

        return scoreMap;
    }

    public static String formatCurrency(Context context, float amount) {
        String DEFAULT_CURRENCY_CODE = context.getString(R.string.default_currency_code);
        // Currency config: currency code and locale (ie. en_US, fr_FR)
        String currencyConfigKey = context.getString(R.string.mobile_config_currency_config);
        // An empty value makes Gson return null, so the resource default code and the table-based
        // locale lookup take over.
        String currencyConfigString = ConfigUtils.getConfigValue(currencyConfigKey, "");
        CurrencyConfig currencyConfig = null;
        String currencyCode;
        Locale locale = null;
        try {
            Gson gson = new Gson();
            currencyConfig = gson.fromJson(currencyConfigString, new TypeToken<CurrencyConfig>() {
            }.getType());
        } catch (Exception e) {
            CLog.e("Unable to deserialize currency config: %s", currencyConfigString, e);
        }

        if (null == currencyConfig || currencyConfig.currencyCode.isEmpty()) {
            currencyCode = DEFAULT_CURRENCY_CODE;
        } else {
            currencyCode = currencyConfig.currencyCode;
        }

        // A locale id in the config wins when it names an available locale. Otherwise getLocale
        // picks one from the currency table, falling back to Locale.US, so locale is never null
        // below.
        if (null != currencyConfig && null != currencyConfig.locale && !currencyConfig.locale.isEmpty()) {
            locale = getLocaleFromId(currencyConfig.locale);
        }

        if (null == locale) {
            locale = getLocale(context, currencyCode);
        }

        try {
            NumberFormat format = NumberFormat.getCurrencyInstance(locale);
            Currency currency = Currency.getInstance(currencyCode); // convert currency string id to currency instance. if invalid currency passed, function will throw IllegalArgumentException.
            // Use currency instance to set NumberFormat.
            format.setCurrency(currency);
            // Raises the maximum fraction digits when the currency needs more than the locale's
            // format allows, e.g. a 3-digit currency under a 2-digit locale format.
            if (currency.getDefaultFractionDigits() > format.getMaximumFractionDigits()) {
                // Override default maximum fraction digit setting for format with default fraction digit set by currency instance. This may be overwritten below.
                format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            }

            String formattedAmount;
            RewardCardConfig rewardCardConfig = getRewardCardConfig(context);
            // Rounding happens before formatting and the format allows no fractions, so 12.6
            // becomes 13 and prints as '$13' with USD in en_US.
            if (rewardCardConfig.roundToWhole) {
                format.setMaximumFractionDigits(0);
                formattedAmount = format.format(Math.round(amount));
            } else {
                formattedAmount = format.format(amount);
            }
            // The replace removes only the symbol text, so any space the locale puts beside it
            // stays, e.g. '12,60 €' becomes '12,60 '.
            if (!rewardCardConfig.showCurrencySymbol && null != currency.getSymbol()) {
                // To not show the symbol, the amount is formatted with it and the symbol is removed after.
                formattedAmount = formattedAmount.replace(currency.getSymbol(), "");
            }
            return formattedAmount;
        } catch (IllegalArgumentException e) {
            CLog.e(TAG, String.format("Failed to format currency %s with locale %s", currencyCode, locale.toString()), e);
        }
        // Reached only after an IllegalArgumentException, such as an unknown currency code;
        // returns the raw float text, e.g. '12.6', with no symbol or grouping.
        return String.valueOf(amount);
    }

    public static String formatDate(Context context, String dateString) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The zzz field reads the zone named in the text. Because the formatter zone is UTC,
        // output is in UTC, so near midnight the shown day can differ from the device-local day.
        Date parsed = formatter.parse(dateString);

        // The branch order sets priority: dd/MM beats ISO, and ISO beats the default. Day 5 of
        // month 3 prints as '05/03', '03-05' or 'Mar 05', with English month names because the
        // formatter uses Locale.US.
        if(RewardUtils.shouldDisplayRewardsDateInDdMmFormat(context)) {
            formatter.applyPattern("dd/MM");
        } else if(ConfigUtils.isISOFormatEnabled(context, true)) {
            // Only show month as numerical value to comply with ISO standard
            formatter.applyPattern("MM-dd");
        } else {
            formatter.applyPattern("MMM dd");
        }

        return formatter.format(parsed);
    }

    public static HashMap<String, String> getCurrencyLocaleMap(Context context) {
        HashMap <String, String> map = new HashMap<>();
        String [] currencyLocaleArray = context.getResources().getStringArray(R.array.currency_locale);
        for(String currencyLocale : currencyLocaleArray ) {

            // Each resource entry has the form 'code|localeId'. Only the first two pieces are
            // used, entries without a '|' are skipped, and a repeated code keeps its last entry.
            String [] currencyLocalePair = currencyLocale.split("\\|");
            if(currencyLocalePair.length> 1) {
                map.put(currencyLocalePair[0], currencyLocalePair[1]);
            }
        }

        return map;
    }

    public static Locale getLocale(Context context, String currencyCode) {
        if(null == currencyLocaleMap) {
            currencyLocaleMap = getCurrencyLocaleMap(context);
        }
        // Locale.US is returned when the code is null, is not in the table, or maps to an id that
        // no available locale matches; each miss is logged.
        Locale locale = Locale.US;
        if (currencyCode != null && currencyLocaleMap.containsKey(currencyCode)) {
            String localeId = currencyLocaleMap.get(currencyCode);
            Locale currentLocale = getLocaleFromId(localeId);
            if (currentLocale != null) {
                locale = currentLocale;
            } else {
                //Found match for currencyCode but not for the locale string
                CLog.e(TAG, String.format("Unable to find locale for the '%s' identifier. Resorting to the default locale.", localeId));
            }
        } else {
            //No match for currencyCode
            CLog.e(TAG, String.format("Unable to find locale for the currency code '%s'. Resorting to the default locale.",currencyCode));
        }

        return locale;
    }

    public static Locale getLocaleFromId(String id) {
        if (null != id) {
            // Linear scan over every available locale, comparing Locale.toString
            // case-insensitively, so 'en_us' finds en_US; returns null for a null id or no match.
            Locale[] locales = Locale.getAvailableLocales();
            for (Locale currentLocale : locales) {
                if (id.equalsIgnoreCase(currentLocale.toString())) {
                    return currentLocale;
                }
            }
        }
        return null;
    }

    public static RewardCardConfig getRewardCardConfig(Context context) {
        // Every field of the default card config comes from resources, so an absent remote config
        // still yields a complete object.
        boolean defaultShowCurrencySymbol = context.getResources().getBoolean(R.bool.default_reward_card_show_currency_symbol);
        boolean defaultRoundToWhole = context.getResources().getBoolean(R.bool.default_reward_card_round_to_whole);
        boolean defaultShowProgressBar = context.getResources().getBoolean(R.bool.default_reward_card_show_progress_bar);
        boolean defaultShowImprovementGoal = context.getResources().getBoolean(R.bool.default_reward_card_show_improvement_goal);
        boolean defaultShowRewardsAsPoints = context.getResources().getBoolean(R.bool.default_reward_card_show_rewards_as_points);
        int defaultCurrencyToPointsMultiplier = context.getResources().getInteger(R.integer.default_reward_card_currency_to_points_multiplier);
        String[] defaultRewardTypes = context.getResources().getStringArray(R.array.default_reward_types);
        boolean defaultShouldHideEmptyRedeemableRewardType = context.getResources().getBoolean(R.bool.default_should_hide_empty_redeemable_reward_types);
        boolean defaultRedeemRewardsAfterEffectiveDate = context.getResources().getBoolean(R.bool.default_redeem_rewards_after_effective_date);
        boolean defaultHideProgressBeforeEffective = context.getResources().getBoolean(R.bool.default_hide_progress_bar_before_effective_date);
        boolean defaultHideImprovementBeforeEffective = context.getResources().getBoolean(R.bool.default_hide_improvement_goal_before_effective_date);

        // Arguments are positional, and the hide-before-effective flags come before the redeem
        // flag, unlike the order they are read above; keep this in line with the RewardCardConfig
        // constructor.
        RewardCardConfig defaultConfig = new RewardCardConfig(
                defaultShowCurrencySymbol,
                defaultRoundToWhole,
                defaultShowProgressBar,
                defaultShowImprovementGoal,
                defaultHideProgressBeforeEffective,
                defaultHideImprovementBeforeEffective,
                defaultRedeemRewardsAfterEffectiveDate,
                defaultRewardTypes,
                defaultShouldHideEmptyRedeemableRewardType,
                defaultShowRewardsAsPoints,
                defaultCurrencyToPointsMultiplier);

        String configKey = context.getString(R.string.mobile_config_key_reward_card_config);
        String configValue = ConfigUtils.getConfigValue(configKey, "");
        RewardCardConfig remoteConfig = null;
        try {
            Gson gson = new Gson();
            remoteConfig = gson.fromJson(configValue, new TypeToken<RewardCardConfig>() {
            }.getType());
        } catch (Exception e) {
            CLog.e("Unable to deserialize reward card config: %s", configValue, e);
        }

        // remoteConfig is null when the key is unset, empty or fails to parse; otherwise
        // setDefaults merges the resource defaults into the parsed object.
        if(remoteConfig != null) {
            remoteConfig.setDefaults(defaultConfig);
        } else {
            remoteConfig = defaultConfig;
        }

        return remoteConfig;
    }

    public static String getRewardDisplayType(Context context, String type) {
        // type must be non-null. It is compared with the configured gift-card and donations names,
        // and any other value maps to the cash-equivalent label.
        if(type.equals(context.getString(R.string.rewards_tab_gift_card_config))) {
            return context.getResources().getString(R.string.rewards_tab_gift_card);
        } else if(type.equals(context.getString(R.string.rewards_tab_donations_config))) {
            return context.getResources().getString(R.string.rewards_tab_donations);
        } else {
            return context.getResources().getString(R.string.rewards_tab_cash_equivalent);
        }
    }

    public static String getRewardScoreMetric(Context context){
        String rewardScoreMetricConfigKey = context.getString(R.string.mobile_config_key_rewards_score_metric);
        String rewardScoreMetric = ConfigUtils.getConfigValue(rewardScoreMetricConfigKey, "");

        // Only names listed in rewardScoreMap resolve to a label; anything else, including the
        // empty default, gives an empty string.
        if (rewardScoreMetric != null && rewardScoreMap.containsKey(rewardScoreMetric)) {
            return context.getString(rewardScoreMap.get(rewardScoreMetric));
        } else {
            return "";
        }
    }

    public static RewardSettings getRewardSettingsConfig(Context context) {
        List<RewardSettings.RewardLevels> defaultScoreThresolds = new ArrayList<>();

        int levelSize = context.getResources().getStringArray(R.array.default_score_threshold).length;
        String [] scoreThreshold = context.getResources().getStringArray(R.array.default_score_threshold);
        String [] reward_amount = context.getResources().getStringArray(R.array.default_reward_amount);

        // Thresholds and amounts are parallel arrays read by index, so the amounts array needs at
        // least as many entries as the thresholds array. Each entry must parse as a float or
        // NumberFormatException is thrown. Thresholds '80','90' with amounts '5','10' give levels
        // (80, 5) and (90, 10), in resource order.
        for(int level = 0; level < levelSize; level++) {
            RewardSettings.RewardLevels thresholdDetails = new RewardSettings.RewardLevels(Float.parseFloat(scoreThreshold[level]),
                                                                                           Float.parseFloat(reward_amount[level]));
            defaultScoreThresolds.add(level, thresholdDetails);
        }

        String rewardsUnit = context.getResources().getString(R.string.default_reward_units);
        String programSD = context.getString(R.string.default_program_start_date_time);
        String programED = context.getString(R.string.default_program_end_date_time);
        int rewardInterval = context.getResources().getInteger(R.integer.default_reward_interval_days);
        int minDistance = context.getResources().getInteger(R.integer.default_minimum_distance_km);
        String [] allowedRewardAmounts = context.getResources().getStringArray(R.array.default_allowed_to_redeem_reward_amounts);

        RewardSettings defaultConfig = new RewardSettings(
                defaultScoreThresolds,
                rewardsUnit,
                programSD,
                programED,
                rewardInterval,
                minDistance,
                allowedRewardAmounts);

        String configKey = context.getString(R.string.mobile_config_key_rewards_settings);
        String configValue = ConfigUtils.getConfigValue(configKey, "");
        RewardSettings remoteConfig = null;
        try {
            Gson gson = new Gson();
            remoteConfig = gson.fromJson(configValue, new TypeToken<RewardSettings>() {
            }.getType());
        } catch (Exception e) {
            CLog.e("Unable to deserialize reward settings config: %s", configValue, e);
        }

        // Same merge rule as the reward card config: a parsed object has its gaps filled by
        // setDefaults, and a null one is replaced by the defaults.
        if(null != remoteConfig) {
            remoteConfig.setDefaults(defaultConfig);
        } else {
            remoteConfig = defaultConfig;
        }

        return remoteConfig;
    }

    public static boolean isEffectiveDateReached(DwApp app) {
        if (app.mProfile != null && app.mProfile.effectiveDate != null) {
            DateTime effectiveDate = new DateTime(app.mProfile.effectiveDate);
            // A server timestamp stored under SERVER_TIMESTAMP, in epoch milliseconds, is
            // preferred over the device clock; 0 means none is stored, and the current device time
            // is used.
            long timestamp = AppPrefs.get().getLong("SERVER_TIMESTAMP", 0);
            DateTime now = timestamp != 0 ? new DateTime(timestamp) : new DateTime();

            // isAfter is strict, so at the exact effective instant this is still false. Without a
            // profile or effective date the method returns false.
            return now.isAfter(effectiveDate);
        }
        return false;
    }

    public static boolean shouldDisplayRewardsDateInDdMmFormat(Context context){
        Boolean shouldDisplayInDdMmFormat =
                ConfigUtils.isConfigEnabled(context, context.getResources().getString(R.string.mobile_config_key_rewards_date_dd_mm), R.bool.rewards_date_dd_mm_format);

        // isConfigEnabled may return null; then the resource flag decides, the same one passed to
        // it as the default.
        return shouldDisplayInDdMmFormat == null
               ? context.getResources().getBoolean(R.bool.rewards_date_dd_mm_format)
               : shouldDisplayInDdMmFormat;
    }
}
