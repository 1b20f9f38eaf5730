package com.talvario.drivewell.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.configuration.ClientConfigurationManager;
import com.talvario.sdk.CLog;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.util.Sp;
import com.google.gson.Gson;

import io.reactivex.Observable;

import io.reactivex.subjects.PublishSubject;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 *  Base class for polling discount data from the backend through the PassThruRequester.
 *  It records when the API was last called and when the data was last updated,
 *  caches the response in the shared preferences and lets the subclass
 *  supply the URL and handle the response data.
 */
public abstract class DiscountManager {

    public static final String TAG = DiscountManager.class.getSimpleName();
    public static final String PREF_DISCOUNT_RESPONSE = "PREF_DISCOUNT_RESPONSE";
    public static final String DISCOUNT_LAST_UPDATED = "DISCOUNT_LAST_UPDATED";
    public static final String LAST_DISCOUNT_API_CALL = "LAST_DISCOUNT_API_CALL";
    public PublishSubject<Boolean> responseSubject = PublishSubject.create();
    public DiscountSubscriber mDiscountSubscriber;
    public Gson mGson;
    /**
     * Static fields, so every DiscountManager subclass and instance shares the last read times.
     */
    public static DateTime mLastDiscountApiCall, mLastDiscountUpdate;
    public SharedPreferences mSharedPreferences;
    public PassThruRequester mPassThruRequestor;

    public DiscountManager() {
        mGson = new Gson();
        mSharedPreferences = Sp.get();
        mDiscountSubscriber = null;
    }

    /**
     *
     * @param context Context
     * @return value of the backend data related to how long should an API be stale before retrying
     */
    private int getStaleRetryMins(Context context) {
        String staleRetryConfig = context.getString(R.string.mobile_config_discount_stale_retry);
        int staleRetryMines = context.getResources().getInteger(R.integer.discount_stale_retry_mins);
        ClientConfigurationManager clientConfigManager = DwApplication.mClientConfigManager;

        // The client config overrides the resource default only when the manager exists and has
        // the key.
        if (clientConfigManager != null && clientConfigManager.hasKey(staleRetryConfig)) {
            staleRetryMines = DwApplication.mClientConfigManager.getInteger(staleRetryConfig);
        }
        return staleRetryMines;
    }

    /**
     * @param context Context
     * @return value of  the backend data related to how long to wait before checking for update in UI
     */
    private int getUpdateIntervalMins(Context context) {
        int updateIntervalConfigMines = context.getResources().getInteger(R.integer.discount_update_interval_mins);
        String updateIntervalConfig = context.getString(R.string.mobile_config_discount_update_interval);
        ClientConfigurationManager clientConfigManager = DwApplication.mClientConfigManager;

        if (clientConfigManager != null && clientConfigManager.hasKey(updateIntervalConfig)) {
            updateIntervalConfigMines = DwApplication.mClientConfigManager.getInteger(updateIntervalConfig);
        }
        return updateIntervalConfigMines;
    }

    /**
     * @param type Type of update time, currently Last "Discount Last Updated" and "Last Discount Api call"time
     * @return the updated time which set in the shared preference
     */
    private DateTime getUpdatedTime(String type) {
        // Only reached after shouldPollApi has checked that both stored times are non-empty.
        String lastTime = mSharedPreferences.getString(type, "");
        return new DateTime(lastTime);
    }

    /**
     * Set pass through requester class object. It is used to interact with the API.
     */
    private void setPassThruResquestor(Context context) {
        if (mPassThruRequestor == null) {
            mPassThruRequestor = new PassThruRequester(context);
        }
    }

    /**
     * Handles a non-empty response body from the Discount API.
     * @param data response body that is implementation specific to the subclass
     */
    public abstract void handleResponseData(String data);

    /**
     * Caches the returned Discount response body in Shared Preference */
    public void cacheResponse(String updateTime, String responseString) {
        // Both values are written in one apply, so the update time and the cached body change
        // together.
        if (mSharedPreferences == null) return;
        SharedPreferences.Editor prefsEdit = mSharedPreferences.edit();
        prefsEdit.putString(DISCOUNT_LAST_UPDATED, updateTime);
        prefsEdit.putString(PREF_DISCOUNT_RESPONSE, responseString);
        prefsEdit.apply();
    }

    /**
     * Getter for Discount response cache
     *
     * @return Discount response String
     */
    public String getCachedResponse() {
        if (mSharedPreferences == null) return "";
        return mSharedPreferences.getString(PREF_DISCOUNT_RESPONSE, "");
    }

    /**
     * Subscriber for Discount Api calls
     * @param subscriber The subscriber notified when the discount data is updated
     */
    public void subscribeToDiscountUpdates(DiscountSubscriber subscriber) {
        // Holds a single subscriber; a later call replaces the earlier one.
        mDiscountSubscriber = subscriber;
    }

    /**
     * Notifies the subscriber, if there is one, that the discount data was updated.
     */
    public void notifySubscriber() {
        if (mDiscountSubscriber == null) return;
        mDiscountSubscriber.notifyOnDiscountDataUpdated();
    }


    /**
     * @return the subject on which response updates are published
     */
    public Observable<Boolean> subscribeToDiscountUpdates() {
        return responseSubject;
    }

    /**
     *
     * @param context Context
     * @return true if no update or API call time is stored, or if both the update interval
     * and the stale retry time have passed
     */
    public boolean shouldPollApi(Context context) {
        // With an update interval of 60 and a retry of 15, the result is true for an update 90
        // minutes ago and a call 20 minutes ago. It is false for an update 30 minutes ago,
        // whatever the call time.
        int discountUpdateIntervalMins = getUpdateIntervalMins(context);
        int discountRetryMins = getStaleRetryMins(context);

        if (null != mSharedPreferences) {
            //If there's no Last called updated time, Poll the API
            String lastUpdated = mSharedPreferences.getString(DISCOUNT_LAST_UPDATED, "");
            String lastApiCall = mSharedPreferences.getString(LAST_DISCOUNT_API_CALL, "");
            // A missing time means the data was never fetched or never recorded, so poll at once.
            if (TextUtils.isEmpty(lastUpdated) || TextUtils.isEmpty(lastApiCall))
                return true;

            mLastDiscountUpdate = getUpdatedTime(DISCOUNT_LAST_UPDATED);
            mLastDiscountApiCall = getUpdatedTime(LAST_DISCOUNT_API_CALL);
        }
        // When the preferences are null, the static times from an earlier call are used.
        // getStandardMinutes truncates, so 59.9 minutes counts as 59.
        int checkIntervalMines = (int) new Duration(mLastDiscountUpdate, new DateTime()).getStandardMinutes();
        if (checkIntervalMines < discountUpdateIntervalMins)
            return false;

        long lastApiCallInMines = new Duration(mLastDiscountApiCall, new DateTime()).getStandardMinutes();
        // Strictly greater, so a call exactly discountRetryMins ago does not poll again.
        boolean shouldCheckStale = lastApiCallInMines > discountRetryMins;

        return shouldCheckStale;
    }

    /**
     * Builds the URL of the Discount API for the user.
     * @param shortUserId the user's short id
     * @return the request URL
     */
    public abstract String getUrl(long shortUserId);

    /**
     * Records the API call time, requests the discount data and passes a successful,
     * non-empty response to {@link #handleResponseData(String)}.
     */
    public void pollDiscountData(Context context, Profile profile) {
        if (profile == null) {
            CLog.e(TAG, "Profile is null when trying to call Discount API");
            return;
        }
        setPassThruResquestor(context);
        String reqUrl = getUrl(profile.shortUserId);

        if (mSharedPreferences != null) {
            // The call time is recorded before the request, so a failed or thrown request still
            // holds off the next poll for the stale-retry period. The offset in the format lets
            // DateTime(String) parse it back.
            DateTime lastApiCallTime = new DateTime();
            String stringApiCall = lastApiCallTime
                    .toString("yyyy-MM-dd'T'HH:mm:ssZ");
            mSharedPreferences.edit().putString(LAST_DISCOUNT_API_CALL, stringApiCall)
                    .apply();
        }

        PassThruRequester.SynchronousResponse response;
        try {
            response = mPassThruRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, reqUrl, null, null, null);
            // Any code other than GET's success code is only logged; handleResponseData is not
            // called.
            if (response.httpCode == PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode()) {
                String responseBody = response.response;
                if (TextUtils.isEmpty(responseBody)) {
                    CLog.e(TAG, "The Discount API response was empty");
                    return;
                }
                handleResponseData(responseBody);
            } else {
                CLog.e(TAG, "Request code " + response.httpCode);
            }
        } catch (Exception e) {
            CLog.e(TAG, "Failed to fetch Discount data ", e);
        }
    }
}
