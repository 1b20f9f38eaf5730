/*
 * Builds a trip score breakdown inside a given view from a configuration value holding a JSON list
 * of key groups. fetchConfiguredScores parses that value, and fillCustomViews turns each
 * recognized key into either the overall-score section or an inflated detail row, with dividers
 * between groups. Subclasses supply each key's number through scoreValue and bind a row through
 * fillView, while scoreTitle picks the title from showMiles and isPremiumDistractionEventsEnabled.
 * Every inflated row is also recorded in viewsByType under its key.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringDef;
import androidx.annotation.StringRes;

import androidx.collection.ArrayMap;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.ConfigUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("StringConstantCanBeUsed")
public abstract class BaseScoreBreakdownAdapter {
    /**
     * These string values are what the configured groups must contain; matching is exact and
     * case-sensitive.
     */
    public static final String SCORE_OVERALL = "overall",
            SCORE_BRAKING = "braking",
            SCORE_ACCELERATION = "acceleration",
            SCORE_CORNERING = "cornering",
            SCORE_SPEEDING = "speeding",
            SCORE_PHONE_DISTRACTION = "phoneMotion",
            SCORE_DISTANCE = "distance_driven",
            ROADS_EXPLAINER = "roads_explainer",
            TIME_DRIVING = "driving_time",
            TIME_NIGHTTIME_DRIVING = "nighttime_driving_time",
            TIME_IDLE = "idle_time",
            TIME_PHONE_DISTRACTION = "phone_motion_time",
            TIME_SPEEDING = "speeding_time",
            TIME_PHONE_TAPPING = "phone_tapping_time",
            TIME_PHONE_HANDHELD_CALL = "phone_handheld_call_time",
            EVENTS_BRAKING = "braking_events",
            EVENTS_ACCELERATION = "acceleration_events",
            EVENTS_CORNERING = "cornering_events",
            EVENTS_PHONE_DISTRACTION = "phone_motion_events",
            EVENTS_SPEEDING = "speeding_events",
            EVENTS_PHONE_TAPPING = "phone_tapping_events",
            EVENTS_PHONE_HANDHELD_CALL = "phone_handheld_call_events",
            SCORE_UNKNOWN = "unknown";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ SCORE_OVERALL, SCORE_BRAKING, SCORE_ACCELERATION, SCORE_CORNERING, SCORE_SPEEDING, SCORE_PHONE_DISTRACTION, SCORE_DISTANCE, ROADS_EXPLAINER,
            TIME_DRIVING, TIME_NIGHTTIME_DRIVING, TIME_IDLE, TIME_PHONE_DISTRACTION, TIME_SPEEDING, TIME_PHONE_TAPPING, TIME_PHONE_HANDHELD_CALL,
            EVENTS_BRAKING, EVENTS_ACCELERATION, EVENTS_CORNERING, EVENTS_PHONE_DISTRACTION, EVENTS_SPEEDING, EVENTS_PHONE_TAPPING, EVENTS_PHONE_HANDHELD_CALL,
            SCORE_UNKNOWN})
    public @interface ScoreDef {}

    /**
     * Returns the matching constant for a known key and SCORE_UNKNOWN for anything else, including
     * the literal "unknown". A null key throws NullPointerException from the String switch.
     */
    @ScoreDef private String scoreTypeFromString(String scoreType) {
        switch (scoreType) {
            case SCORE_OVERALL:
                return SCORE_OVERALL;
            case SCORE_BRAKING:
                return SCORE_BRAKING;
            case SCORE_ACCELERATION:
                return SCORE_ACCELERATION;
            case SCORE_CORNERING:
                return SCORE_CORNERING;
            case SCORE_SPEEDING:
                return SCORE_SPEEDING;
            case SCORE_PHONE_DISTRACTION:
                return SCORE_PHONE_DISTRACTION;
            case SCORE_DISTANCE:
                return SCORE_DISTANCE;
            case ROADS_EXPLAINER:
                return ROADS_EXPLAINER;
            case TIME_DRIVING:
                return TIME_DRIVING;
            case TIME_NIGHTTIME_DRIVING:
                return TIME_NIGHTTIME_DRIVING;
            case TIME_IDLE:
                return TIME_IDLE;
            case TIME_PHONE_DISTRACTION:
                return TIME_PHONE_DISTRACTION;
            case TIME_SPEEDING:
                return TIME_SPEEDING;
            case TIME_PHONE_TAPPING:
                return TIME_PHONE_TAPPING;
            case TIME_PHONE_HANDHELD_CALL:
                return TIME_PHONE_HANDHELD_CALL;
            case EVENTS_BRAKING:
                return EVENTS_BRAKING;
            case EVENTS_ACCELERATION:
                return EVENTS_ACCELERATION;
            case EVENTS_CORNERING:
                return EVENTS_CORNERING;
            case EVENTS_PHONE_DISTRACTION:
                return EVENTS_PHONE_DISTRACTION;
            case EVENTS_SPEEDING:
                return EVENTS_SPEEDING;
            case EVENTS_PHONE_TAPPING:
                return EVENTS_PHONE_TAPPING;
            case EVENTS_PHONE_HANDHELD_CALL:
                return EVENTS_PHONE_HANDHELD_CALL;
        }
        return SCORE_UNKNOWN;
    }
    public boolean isPremiumDistractionEventsEnabled;
    /**
     * Keyed by score type, and fillCustomViews adds to it without clearing. A repeated key keeps
     * only its last row, rows from an earlier call stay, and a ROADS_EXPLAINER row is stored even
     * when it is not added to the layout.
     */
    public Map<String, View> viewsByType = new ArrayMap<>();

    @StringRes
    private int scoreTitle(@ScoreDef String scoreType) {
        switch (scoreType) {
            case SCORE_OVERALL:
                return R.string.mapTripScore;
            case SCORE_BRAKING:
                return R.string.scoreBreakdownKeyBreaking;
            case SCORE_ACCELERATION:
                return R.string.scoreBreakdownKeyAccel;
            case SCORE_CORNERING:
                return R.string.scoreBreakdownKeyCornering;
            case SCORE_SPEEDING:
                return R.string.scoreBreakdownKeySpeeding;
            case SCORE_PHONE_DISTRACTION:
                return isPremiumDistractionEventsEnabled ? R.string.scoreBreakdownKeyDistraction : R.string.scoreBreakdownKeyPhoneMotion;
            case SCORE_DISTANCE:
                return showMiles ? R.string.scoreBreakdownKeyDistanceMiles : R.string.scoreBreakdownKeyDistanceKms;
            case TIME_DRIVING:
                return R.string.scoreBreakdownKeyTimeDriving;
            case TIME_NIGHTTIME_DRIVING:
                return R.string.scoreBreakdownKeyTimeNighttime;
            case TIME_IDLE:
                return R.string.scoreBreakdownKeyTimeIdle;
            case TIME_PHONE_DISTRACTION:
                return R.string.scoreBreakdownKeyTimePhoneMotion;
            case TIME_SPEEDING:
                return R.string.scoreBreakdownKeyTimeSpeeding;
            case TIME_PHONE_TAPPING:
                return R.string.scoreBreakdownKeyTimePhoneTapping;
            case TIME_PHONE_HANDHELD_CALL:
                return R.string.scoreBreakdownKeyTimePhoneHandheldCall;
            case EVENTS_BRAKING:
                return R.string.scoreBreakdownKeyEventsBraking;
            case EVENTS_ACCELERATION:
                return R.string.scoreBreakdownKeyEventsAcceleration;
            case EVENTS_CORNERING:
                return R.string.scoreBreakdownKeyEventsCornering;
            case EVENTS_PHONE_DISTRACTION:
                return R.string.scoreBreakdownKeyEventsPhoneMotion;
            case EVENTS_SPEEDING:
                return R.string.scoreBreakdownKeyEventsSpeeding;
            case EVENTS_PHONE_TAPPING:
                return R.string.scoreBreakdownKeyEventsPhoneTapping;
            case EVENTS_PHONE_HANDHELD_CALL:
                return R.string.scoreBreakdownKeyEventsPhoneHandheldCall;
        }
        return R.string.scoreBreakdownKeyUnknown; // otherwise
    }


    public Context mContext;
    public boolean showMiles;

    public abstract float scoreValue(@ScoreDef String scoreType);

    public abstract void fillView(View view, @StringRes int key, float value);

    /**
     * The distraction flag is read only once, here; a later config change is not seen unless the
     * field is reassigned.
     */
    public BaseScoreBreakdownAdapter(Context context) {
        mContext = context;
        isPremiumDistractionEventsEnabled = ConfigUtils.isPremiumDistractionEventsDisplayEnabled(mContext);
    }

    /**
     * Never returns null: a missing config value falls back to "", which Gson parses to null and
     * which becomes an empty list, and any parse exception also gives an empty list. For example,
     * [["overall"],["braking","cornering"]] gives two groups, the second holding two keys.
     */
    public List<List<String>> fetchConfiguredScores() {
        String configuredScores = ConfigUtils.getConfigValue(mContext.getString(R.string.mobile_config_key_trip_footer), "");
        try {
            GsonBuilder gson = new GsonBuilder();
            Type listType = new TypeToken<List<List<String>>>(){}.getType();
            List<List<String>> scores =gson.create().fromJson(configuredScores, listType);
            if (scores == null) {
                scores = new ArrayList<>();
            }
            return scores;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public void fillCustomViews(View view, List<List<String>> configuredScores) {
        // Starts with the overall section hidden and the layout emptied, so only the groups passed
        // in this call decide what shows.
        showOverallScore(view, false);
        LinearLayout scoreLayout = view.findViewById(R.id.score_breakdown_layout);
        scoreLayout.removeAllViews();
        // At the end of each group this holds the group's last key, unknown keys included, and it
        // decides whether the next group gets a divider.
        @ScoreDef String prevType = null;
        for (int idx = 0; idx < configuredScores.size(); idx++) {
            List<String> configuredScoreSublist = configuredScores.get(idx);
            // Only a group of exactly one key equal to overall counts; ["overall","braking"] does
            // not.
            boolean overall = configuredScoreSublist.size() == 1 && scoreTypeFromString(configuredScoreSublist.get(0)).equals(SCORE_OVERALL);
            // A divider is inflated for every group, but it is added only after the first group,
            // when this group is not a lone overall and the previous group did not end with
            // overall. For [["overall"],["braking","cornering"],["speeding"]], the second group
            // gets no divider because prevType is overall, and the third gets one because prevType
            // is cornering.
            View divider = LayoutInflater.from(view.getContext()).inflate(R.layout.score_breakdown_divider, scoreLayout, false);
            if (idx > 0) {
                if (!overall && prevType != null && !prevType.equals(SCORE_OVERALL)) {
                    scoreLayout.addView(divider);
                }
            }
            for (String scoreKey : configuredScoreSublist) {
                prevType = scoreTypeFromString(scoreKey);
                // An unknown key adds no row, but it has already replaced prevType.
                if (prevType.equals(SCORE_UNKNOWN)) {
                    continue;
                }
                if(prevType.equals(SCORE_OVERALL)) {
                    // An overall key inside a larger group still only shows the overall section
                    // and adds no row.
                    showOverallScore(view, true);
                } else {
                    View scoreBreakdownDetailInstance = LayoutInflater.from(view.getContext()).inflate(R.layout.score_breakdown_detail, scoreLayout, false);
                    viewsByType.put(prevType, scoreBreakdownDetailInstance);
                    if(prevType.equals(ROADS_EXPLAINER)) {
                        MarketingMaterialsManager marketingMaterialsManager = MarketingMaterialsManager.get(mContext);
                        MarketingMaterial explainMaterial = marketingMaterialsManager.resolve("ROADS_EXPLAINER");

                        if (explainMaterial == null || explainMaterial.text == null){
                            // Without explainer text the row is not added and this group's divider
                            // is removed; removeView does nothing if the divider was never added.
                            scoreLayout.removeView(divider);
                        }
                        else{
                            scoreLayout.addView(scoreBreakdownDetailInstance);
                            fillRoadsExplainerView(scoreBreakdownDetailInstance, explainMaterial.text);
                        }
                    }
                    else {
                        scoreLayout.addView(scoreBreakdownDetailInstance);
                        // The row is added before fillView runs, so subclasses bind a row that is
                        // already in the layout.
                        fillView(scoreBreakdownDetailInstance, scoreTitle(prevType), scoreValue(prevType));
                    }
                }
            }
        }
    }

    /**
     * A null text leaves the row untouched; otherwise the text goes in the key label, capped at
     * two lines, and the rating frame is hidden.
     */
    public void fillRoadsExplainerView(View roadsExplainerView, String explainText){
        if(explainText!=null) {
            TextView scoreBreakdownRatingKey = roadsExplainerView.findViewById(R.id.scoreBreakdownRatingKey);
            scoreBreakdownRatingKey.setText(explainText);
            scoreBreakdownRatingKey.setMaxLines(2);

            FrameLayout rating = roadsExplainerView.findViewById(R.id.tripScoreRating);
            rating.setVisibility(View.GONE);
        }
    }

    /**
     * Both views must exist in the passed view, or findViewById returns null and this throws; they
     * are always shown or hidden together.
     */
    private void showOverallScore(View view, boolean visible) {
        view.findViewById(R.id.trip_score).setVisibility(visible ? View.VISIBLE: View.GONE);
        view.findViewById(R.id.vw_divider).setVisibility(visible ? View.VISIBLE: View.GONE);
    }
}
