/*
 * Decides when the user's current score should be fetched from the server, fetches it, and caches
 * the raw response in shared preferences. A caller asks shouldPollApi first: it returns false for
 * a missing profile or one registered 21 days ago or less, returns true if either stored timestamp
 * is absent, and otherwise compares the score time against a 12-hour window and the last call time
 * against a 1-hour retry delay. pollScoreApi records the call time, sends a synchronous GET,
 * stores a non-empty successful body under PREMIUM_SCORE and then tells the one registered
 * subscriber. State is shared through a lazily created static instance, static timestamp fields
 * and the preferences object from Sp.get().
 */
package com.talvario.drivewell.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvario.drivewell.util.PathBuilder;
import com.talvario.sdk.CLog;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.util.Sp;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class PremiumScoreHelper {

    //region Properties

    public static final String TAG = "PremiumScoreHelper";
    /**
     * Preference key under which updateSharedPreferences stores the raw response body, unparsed.
     */
    public static final String PREMIUM_SCORE = "PREMIUM_SCORE";

    public final String API_ENDPOINT_PREFIX = "/api/v1/appusers";
    public final String API_ENDPOINT_SUFFIX = "score/current";

    /**
     * Both keys hold timestamps written by getCurrentDateAsString and read back through
     * getUpdatedTime.
     */
    public final String SCORE_LAST_UPDATED = "SCORE_LAST_UPDATED";
    public final String LAST_SCORE_API_CALL = "LAST_SCORE_API_CALL";

    /**
     * Number of days after registration before the score is polled
     */
    public final int DAYS_SINCE_REGISTRATION = 21;

    /**
     * Tracks the value of 12 hours in minutes
     */
    public final int UPDATE_MINS = 720;

    /**
     * Tracks the refresh retry delay for 1 hour in minutes
     */
    public final int STALE_RETRY = 60;

    public static PremiumScoreHelper premiumScoreHelperInstance;

    /**
     * Static, so every instance shares them; shouldPollApi reloads both from preferences whenever
     * both keys hold a value.
     */
    public static DateTime mLastScoreUpdate;
    public static DateTime mLastScoreApiCall;

    public PassThruRequester mPassThruRequester;

    public SharedPreferences mSharedPreferences = Sp.get();

    /**
     * Holds at most one listener, and a later subscribeToScoreUpdates call replaces the earlier
     * one.
     */
    public PremiumScoreSubscriber premiumScoreSubscriber = null;

    //endregion

    //region Main

    public static PremiumScoreHelper getInstance() {
        if (premiumScoreHelperInstance == null) {
            premiumScoreHelperInstance = new PremiumScoreHelper();
        }
        return premiumScoreHelperInstance;
    }

    public void subscribeToScoreUpdates(PremiumScoreSubscriber premiumScoreSubscriber) {
        this.premiumScoreSubscriber = premiumScoreSubscriber;
    }

    public boolean shouldPollApi(Context context, Profile profile) {
        if ( profile == null) {
            return false;
        }

        // No polling during the first weeks after registration
        if (!isAfterFirstThreeWeeks(profile)  ) {
            return false;
        }

        // Poll right away if no score or API call has been stored yet
        if (mSharedPreferences != null) {
            // An empty or absent value for either key counts as never stored, so the very first
            // check after three weeks always asks for a poll.
            if (TextUtils.isEmpty(mSharedPreferences.getString(SCORE_LAST_UPDATED, "")) ||
                    TextUtils.isEmpty(mSharedPreferences.getString(LAST_SCORE_API_CALL, ""))) {
                return true;
            } else {
                mLastScoreUpdate = getUpdatedTime(SCORE_LAST_UPDATED);
                mLastScoreApiCall = getUpdatedTime(LAST_SCORE_API_CALL);
            }
        }

        // Skip polling while the stored score is newer than UPDATE_MINS
        if ((int)new Duration(mLastScoreUpdate, new DateTime()).getStandardMinutes() < UPDATE_MINS) {
          // Example: a score stored 600 minutes ago returns here; at 800 minutes the check goes
          // on, and a last call 45 minutes ago still blocks polling while one 90 minutes ago
          // allows it (exactly 60 minutes does not pass the strict greater-than).
          return false;
        }

        // Poll only if the last API call is older than the retry delay
        return new Duration(mLastScoreApiCall, new DateTime()).getStandardMinutes() > STALE_RETRY;
    }

    public void pollScoreApi(Context context, Profile profile) {
        if ( profile == null) {
            CLog.e(TAG , "Profile is null when trying to call User Score API");
            return;
        }

        if (mPassThruRequester == null) {
            mPassThruRequester = new PassThruRequester(context);
        }

        // The path is built from the fixed prefix, the numeric short user id and the fixed suffix,
        // in that order.
        String url = getUrl(profile.shortUserId);

        // Record the time of the API call before the request is made,
        // so a failed call also delays the next attempt
        if (mSharedPreferences != null ) {
            String now = getCurrentDateAsString();
            mSharedPreferences.edit().putString(LAST_SCORE_API_CALL, now).apply();
        }

        try {
            // The call blocks until the server answers; no body, headers or extra arguments are
            // sent.
            PassThruRequester.SynchronousResponse response = mPassThruRequester.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, url, null, null, null);
            // Success is judged against the code that the GET method itself reports as its success
            // code.
            if (response.httpCode == PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode()) {
                String responseStr = response.response;
                if (!TextUtils.isEmpty(responseStr)) {
                    handleResponseData(responseStr);
                } else {
                    CLog.e(TAG , "The User Score API response was empty");
                }
            } else {
                CLog.e(TAG , "Request code for User Score API call: " + response.httpCode);
            }
        } catch (Exception e) {
            // Because the call time was stored before the request, a failure caught here still
            // makes shouldPollApi wait the retry delay before the next attempt.
            CLog.e(TAG ,  "Failed to fetch User Score data ", e);
        }
    }

    //endregion Main

    //region Helpers

    private void handleResponseData(String responseStr) {
        if (null != responseStr) {
            try {
                // Preferences are written before the subscriber is told, so a subscriber that
                // reads PREMIUM_SCORE in onScoreUpdated sees the new body; apply updates the
                // in-memory values at once and writes to disk later.
                updateSharedPreferences(responseStr);
                notifySubscriber();
            } catch (Exception e) {
                CLog.e("Error while reading user API response: ", e.getLocalizedMessage());
            }
        }
    }

    private void setPassThruRequester(Context context) {
        if (mPassThruRequester == null) {
            mPassThruRequester = new PassThruRequester(context);
        }
    }

    private void notifySubscriber() {
        if (premiumScoreSubscriber == null) {
            return;
        }

        premiumScoreSubscriber.onScoreUpdated();
    }

    private String getUrl(long shortUserId) {
        return PathBuilder.make("")
                .appendPathSegment(API_ENDPOINT_PREFIX)
                .appendPathSegment(String.valueOf(shortUserId))
                .appendPathSegment(API_ENDPOINT_SUFFIX)
                .build();
    }

    private String getCurrentDateAsString() {
        DateTime currentTime = new DateTime();
        // Pattern gives second precision with a numeric zone offset, a form the Joda string
        // constructor in getUpdatedTime parses back.
        return currentTime.toString("yyyy-MM-dd'T'HH:mm:ssZ");
    }

    private DateTime getUpdatedTime(String key) {
        String lastUpdateDateString = mSharedPreferences.getString(key, "");
        // Joda parses the string as ISO date-time; an empty string cannot be parsed, which is why
        // shouldPollApi calls this only after both keys were found non-empty.
        return new DateTime(lastUpdateDateString);
    }

    private void updateSharedPreferences(String data) {
        if (mSharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The score time is the device clock at the moment the body is stored, not any time
        // carried in the response.
        editor.putString(SCORE_LAST_UPDATED, getCurrentDateAsString());
        editor.putString(PREMIUM_SCORE, data);
        editor.apply();
    }

    /**
     * Example: with DAYS_SINCE_REGISTRATION 21, a user registered 22 days ago gives true, one
     * registered exactly 21 days ago gives false because isAfter is strict, and a missing
     * registration date gives false.
     */
    public boolean isAfterFirstThreeWeeks(Profile profile) {
        Date registrationDate = profile.registrationDate;
        if (registrationDate == null) {
            return false;
        }

        // Transform Date to DateTime type
        DateTime registrationDateTime = new DateTime(registrationDate);

        // Return true if the user registered more than DAYS_SINCE_REGISTRATION days ago
        return new DateTime().minusDays(DAYS_SINCE_REGISTRATION).isAfter(registrationDateTime);
    }

    //endregion Helpers

}
