package com.talvario.drivewell.managers;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.types.groups.DateEntries;
import com.talvario.drivewell.widgets.AppExperienceDialog;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.UserSummary;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller for deciding when and how to trigger the in-app rating dialog, known as AppExperience
 */
public class AppExperienceManager {

    public static String TAG = AppExperienceManager.class.getSimpleName();
    public static final String RATING_DIALOG_SHOWN_DATE_IN_DASHBOARD = "RATING_DIALOG_SHOWN_DATE_IN_DASHBOARD";
    public static final String RATING_DIALOG_SHOWN_COUNT_IN_DASHBOARD = "RATING_DIALOG_SHOWN_COUNT_IN_DASHBOARD";
    public static final String IMPACT_SHOWN_DATE = "IMPACT_SHOWN_DATE";

    public final Gson mGson = new Gson();

    public int minDaysRegistered = 0; // from the sub config, with a resource fallback
    public int minOpenCountInLastTwoWeeks = 0;
    public int minScoredTripsInLastTwoWeeks = 0;
    public double minLatestTwoWeekScore = 0;
    public int daysToShowAgain = 0;
    public int maxTimeToShow = 0; // limits how many times the dialog is shown on the device
    public int minDaysAfterUpgradeToShow = 0;
    public DwApp mActivity;
    public String currentDate;
    public DataCacheManager mCacheManager;
    public static final String APP_USAGE_FILE = "app_usage_data.json";
    public int impactAlertDelayDays = 10;

    public AppExperienceManager(DwApp mActivity) {
        this.mActivity = mActivity;
        mCacheManager = DataCacheManager.getDataCacheManagerInstance(mActivity);
    }

    /**
     * A config value below 1, including 0 or a negative number, is replaced by the resource
     * default, so the gap between showings cannot be set to zero from the sub config.
     */
    private int getMinNumberOfDaysToShowAgain(JSONObject subConfig) {
        int daysToShowAgain = (int) getValueForConfigKey(
                mActivity.getString(R.string.mobile_sub_config_min_days_to_show_again),
                subConfig,
                R.integer.min_days_to_show_again);
        if (daysToShowAgain < 1) {
            daysToShowAgain = mActivity.getResources().getInteger(R.integer.min_days_to_show_again);
        }
        return daysToShowAgain;
    }

    /**
     * Only JSON Integer or Double values are used. A string, boolean or other type, a missing key
     * or a read error all give the integer resource default. Callers that cast to int truncate, so
     * 2.7 becomes 2.
     */
    private double getValueForConfigKey(String configName, JSONObject subConfig, int fallbackValueId) {
        int fallbackValue = mActivity.getResources().getInteger(fallbackValueId);
        if (!isMobileSubConfigPresent(subConfig, configName)) {
            return fallbackValue;
        } else {
            try {
                Object value = subConfig.get(configName);
                if (value instanceof Integer) {
                    return (int) value;
                } else if (value instanceof Double) {
                    return (double) value;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                CLog.e(TAG, "Unexpected error while reading the mobileui config value for key: " + configName, e);
            }
        }
        return fallbackValue;
    }

    /**
     * The upgrade must lie strictly more than minDaysAfterUpgradeToShow days before now. With no
     * stored upgrade date, this check always passes.
     */
    private boolean isMinNoOfDaysPassedAfterAppUpgrade(DateTime currentDate) {
        String appUpgradedDate = mActivity.getSharedPreferences().getString("APP_UPGRADE_DATE", null);
        if (appUpgradedDate != null) {
            DateTime upgradedDate = new DateTime(appUpgradedDate);
            return currentDate.minusDays(minDaysAfterUpgradeToShow).isAfter(upgradedDate);
        }
        return true; // we have not upgraded the app. Show the dialog.
    }

    /**
     * Builds a new array one slot longer, keeps the old order and appends an entry for currentDate
     * with count 1. currentDate must already be set, which updateAppUsageStatistics does first.
     */
    private DateEntries[] updateTheDateRecordWithNewEntry(DateEntries[] appUsageData) {
        DateEntries[] appUsages = new DateEntries[appUsageData.length + 1];
        DateEntries dateEntries = new DateEntries(currentDate, 1);

        for (int x = 0; x < appUsageData.length; x++) {
            appUsages[x] = appUsageData[x];
        }
        appUsages[appUsages.length - 1] = dateEntries;
        return appUsages;
    }

    /**
     * Refreshes every threshold on each call. A null config or a missing key falls back to the
     * resource values. Only minLatestTwoWeekScore keeps a fraction.
     */
    public void getAppExperienceSubConfigs(JSONObject appExperienceConfigs) {
        minDaysRegistered = (int) getValueForConfigKey(
                mActivity.getString(R.string.mobile_sub_config_min_days_registered),
                appExperienceConfigs,
                R.integer.min_days_registered);
        minOpenCountInLastTwoWeeks = (int) getValueForConfigKey(
                mActivity.getString(R.string.mobile_sub_config_min_opens_two_weeks),
                appExperienceConfigs,
                R.integer.min_opens_two_weeks);
        minScoredTripsInLastTwoWeeks = (int) getValueForConfigKey(
                mActivity.getString(R.string.mobile_sub_config_min_scored_trips_two_weeks),
                appExperienceConfigs,
                R.integer.min_scored_trips_two_weeks);
        minLatestTwoWeekScore = getValueForConfigKey(
                mActivity.getString(R.string.mobile_sub_config_min_two_week_score),
                appExperienceConfigs,
                R.integer.min_two_week_score);
        daysToShowAgain = getMinNumberOfDaysToShowAgain(appExperienceConfigs);
        maxTimeToShow = (int) getValueForConfigKey(
                mActivity.getString(R.string.mobile_sub_config_max_times_to_show),
                appExperienceConfigs,
                R.integer.max_times_to_show);
        minDaysAfterUpgradeToShow = (int) getValueForConfigKey(
                mActivity.getString(R.string.mobile_sub_config_min_days_show_after_upgrade),
                appExperienceConfigs,
                R.integer.min_days_show_after_upgrade);
    }

    /**
     * Get usage counts of app for last two weeks
     *
     * @return App opens in last two weeks
     */
    public int getLastTwoWeeksAppOpenCount() {
        String appUsageString = mCacheManager.readJsonData(APP_USAGE_FILE);
        DateTime currentDate = new DateTime();
        int openCount = 0;
        if (!TextUtils.isEmpty(appUsageString)) {
            DateEntries[] appUsageEntries = mGson.fromJson(appUsageString, DateEntries[].class);
            // Walks the entries newest first and stops at the first one outside the window. This
            // relies on entries being appended in date order, one per day.
            for (int i = appUsageEntries.length - 1; i >= 0; i--) {
                // A "yyyy-MM-dd" entry parses to the start of that day. If the resource is 14,
                // then at 10:00 the entry from 14 days ago is already past the cut-off, so the
                // count covers today and the 13 days before it.
                DateTime prevDate = new DateTime(appUsageEntries[i].date);
                if (currentDate.minusDays(mActivity.getResources().getInteger(R.integer.days_in_two_weeks)).isAfter(prevDate)) { // checking for two weeks app open count
                    break;
                }
                openCount = openCount + appUsageEntries[i].count;
            }
        }
        return openCount;
    }

    /**
     * Checks whether the parameter is available in the MobileSubConfig JSON object of Mobile Config
     *
     * @param subConfig The top-level subconfig object obtained from the ClientConfigurationManager class
     * @param key       the key to search for
     * @return true if the sub config is present and has a non-null value for the key
     */
    public boolean isMobileSubConfigPresent(JSONObject subConfig, String key) {
        // A null config, an absent key and a key holding JSON null all count as not present.
        return !(subConfig == null || subConfig.isNull(key));
    }

    /**
     * The master method to call the AppExpereince Dialog
     *
     * @param summary The {@link UserSummary} summary which has the info like Scored Trips and Scores
     */
    public void showAppExperiencePopupBasedOnConstraints(UserSummary summary) {
        // Showing a dialog on a finishing or missing activity cannot work, so nothing is checked
        // or recorded.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        DateTime registrationDate = new DateTime(mActivity.mProfile.registrationDate);
        DateTime currentDate = new DateTime();
        AppExperienceDialog ratingDialog = new AppExperienceDialog();

        // Update the thresholds from the dialog's sub config.
        getAppExperienceSubConfigs(ratingDialog.getSubConfig(mActivity));

        int noOfTimesShown = mActivity.getSharedPreferences().getInt(RATING_DIALOG_SHOWN_COUNT_IN_DASHBOARD, 0);
        int scoredTripsInThisMonth = summary.tripMetrics.userScoreTrips;
        double latestTwoWeekScore = summary.score;

        boolean isMinNoOfDaysRegistered;
        String isLoggedInDateStored = mActivity.getSharedPreferences().getString("USER_LOGGED_IN_DATE", null);
        // When a login date is stored, it replaces the registration date as the start of the
        // minDaysRegistered wait.
        if (isLoggedInDateStored == null) {
            isMinNoOfDaysRegistered = currentDate.minusDays(minDaysRegistered).isAfter(registrationDate);
        } else {
            DateTime loggedInDate = new DateTime(isLoggedInDateStored);
            isMinNoOfDaysRegistered = currentDate.minusDays(minDaysRegistered).isAfter(loggedInDate);
        }
        String isRatingDialogShownPrev = mActivity.getSharedPreferences().getString(RATING_DIALOG_SHOWN_DATE_IN_DASHBOARD, null);
        String isImpactAlertShownPrev = mActivity.getSharedPreferences().getString(IMPACT_SHOWN_DATE, null);
        boolean isTheDialogShownRecently = false;
        if (isRatingDialogShownPrev != null) { // if it has been shown already
            DateTime prevDialogShownDate = new DateTime(isRatingDialogShownPrev);
            // True when the last showing is within daysToShowAgain days of now, including the
            // exact boundary.
            isTheDialogShownRecently = !currentDate.minusDays(daysToShowAgain).isAfter(prevDialogShownDate); // shown within the last daysToShowAgain days
        }

        boolean isTheImpactAlertShownRecently = false;
        if (isImpactAlertShownPrev != null) { // if it has been shown already
            DateTime prevImpactAlertShownDate = new DateTime(isImpactAlertShownPrev);
            // A shown impact alert blocks this dialog for impactAlertDelayDays after it, which is
            // 10 unless changed.
            isTheImpactAlertShownRecently = currentDate.isBefore((prevImpactAlertShownDate).plusDays(impactAlertDelayDays));
        }

        // The conditions short-circuit, so the usage file is read only when the registration check
        // passes. Because the count check uses <, a maxTimeToShow of 3 passes at counts 0 to 2.
        if (isMinNoOfDaysRegistered &&
                getLastTwoWeeksAppOpenCount() >= minOpenCountInLastTwoWeeks &&
                scoredTripsInThisMonth >= minScoredTripsInLastTwoWeeks &&
                latestTwoWeekScore >= minLatestTwoWeekScore &&
                noOfTimesShown < maxTimeToShow &&
                !isTheDialogShownRecently &&
                !isTheImpactAlertShownRecently &&
                isMinNoOfDaysPassedAfterAppUpgrade(currentDate)) {
            try {
                // show throws IllegalStateException once the activity state is saved, so the error
                // is logged rather than crashing.
                ratingDialog.show(mActivity.getSupportFragmentManager(), "AppExperienceDialog");
            } catch (IllegalStateException e) {
                CLog.e(TAG, "Failed to show app experience dialog.", e);
            }

            // The count and date are written even when show threw, because this runs after the try
            // block.
            int alreadyShowingCount = mActivity.getSharedPreferences().getInt(RATING_DIALOG_SHOWN_COUNT_IN_DASHBOARD, 0);
            SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
            editor.putInt(RATING_DIALOG_SHOWN_COUNT_IN_DASHBOARD, alreadyShowingCount + 1);
            // Stored as the DateTime ISO string, which the DateTime(String) constructor above
            // parses back.
            editor.putString(RATING_DIALOG_SHOWN_DATE_IN_DASHBOARD, String.valueOf(currentDate));
            editor.apply();
        }
    }

    /**
     * Records an app open for the current date in the app usage file.
     */
    public void updateAppUsageStatistics() {
        // Local-time calendar day, so all opens on one day share a single entry.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
        currentDate = dt.format(new Date());
        Gson gson = new Gson();
        String appUsageString = mCacheManager.readJsonData(APP_USAGE_FILE);
        DateEntries[] appUsageData = new DateEntries[0];

        //if no such entry for the file in cache, then it can create a new file and add the entry for the current date
        if (TextUtils.isEmpty(appUsageString)) { // first entry
            appUsageData = updateTheDateRecordWithNewEntry(appUsageData);
        } else { // next entries
            appUsageData = gson.fromJson(appUsageString, DateEntries[].class);
            int prevDateIndex = appUsageData.length - 1;
            if (prevDateIndex > -1) {
                // Only the last entry is compared. A new day is appended, which keeps the file in
                // date order for the two-week count.
                if (currentDate.equals(appUsageData[prevDateIndex].date)) { // already an entry exists for the same day
                    int openCount = appUsageData[prevDateIndex].count;
                    appUsageData[prevDateIndex].count = openCount + 1; // just increment the count by 1
                } else { // add a new entry
                    appUsageData = updateTheDateRecordWithNewEntry(appUsageData);
                }
            }
        }
        String updatedData = gson.toJson(appUsageData);
        mCacheManager.saveJsonData(updatedData, APP_USAGE_FILE);
    }
}
