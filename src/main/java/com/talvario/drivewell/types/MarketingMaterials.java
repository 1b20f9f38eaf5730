/*
 * Carries a server response of marketing content: a sequence number and a map from string keys to
 * MarketingMaterial entries. The public constants name the keys that callers use to look entries
 * up in that map; they are plain strings, and nothing in this class checks that the map holds any
 * of them, so a Map lookup of an absent key returns null. The constructor stores both values as
 * given, and toString prints the sequence with the map formatted by prettyPrintMap for logs.
 */
package com.talvario.drivewell.types;

import com.talvario.drivewell.util.StringUtilsKt;
import com.talvario.sdk.types.AppServerResponse;

import java.util.Map;

public class MarketingMaterials extends AppServerResponse {

    // 1. MATERIALS KEYS

    public static final String TERMS_LINK = "TERMS_LINK";
    /**
     * Link keys name entries for terms and contests pages; the link values come from the server
     * map, not from here.
     */
    public static final String CONTESTS_LINK = "CONTESTS_LINK";

    /**
     * Each "_TW" key sits beside a base key of the same name, so code picking a popup text must
     * choose which of the pair to read.
     */
    public static final String SCORE_CALCULATION_INFO_POPUP_INTRO = "SCORE_CALCULATION_INFO_POPUP_INTRO";
    public static final String SCORE_CALCULATION_INFO_POPUP_INTRO_TW = "SCORE_CALCULATION_INFO_POPUP_INTRO_TW";

    /**
     * The outro has both an HTML key and a plain key, and only the HTML one has a "_TW" partner.
     */
    public static final String SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML = "SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML";
    public static final String SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML_TW = "SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML_TW";
    public static final String SCORE_CALCULATION_INFO_POPUP_OUTRO = "SCORE_CALCULATION_INFO_POPUP_OUTRO";

    public static final String UPLOAD_WIFI_ONLY_POPUP_TITLE = "UPLOAD_WIFI_ONLY_POPUP_TITLE";
    public static final String UPLOAD_WIFI_ONLY_POPUP_DESCRIPTION = "UPLOAD_WIFI_ONLY_POPUP_DESCRIPTION";

    public static final String SMS_INVITE_BODY = "SMS_INVITE_BODY";
    public static final String FACEBOOK_INVITE_BODY = "FACEBOOK_INVITE_BODY";

    public static final String TIPS_FOOTER = "TIPS_FOOTER";

    public static final String CONTACT_US_PHONE_NUMBER = "CONTACT_US_PHONE_NUMBER";
    public static final String SUPPORT_EMAIL_ADDRESS = "SUPPORT_EMAIL_ADDRESS";

    public static final String NO_TIPS_WITHOUT_SCORE = "NO_TIPS_WITHOUT_SCORE";
    public static final String NO_TIPS_WITH_SCORE = "NO_TIPS_WITH_SCORE";

    public static final String FAQ_LINK = "FAQ_LINK";
    /**
     * FAQ_DATA and FAQ_LINK are separate from the category keys below, which each name one FAQ
     * section.
     */
    public static final String FAQ_DATA = "FAQ_DATA";

    /**
     * FAQ_CATEGORIES_LIST is a separate key from the per-section keys that follow it.
     */
    public static final String FAQ_CATEGORIES_LIST = "FAQ_CATEGORIES_LIST";
    public static final String FAQ_PROGRAM = "FAQ_PROGRAM";
    public static final String FAQ_SAVINGS = "FAQ_SAVINGS";
    public static final String FAQ_INSTALLATION = "FAQ_INSTALLATION";
    public static final String FAQ_SIGNUP = "FAQ_SIGNUP";
    public static final String FAQ_ELIGIBILITY= "FAQ_ELIGIBILITY";
    public static final String FAQ_PRIVACY = "FAQ_PRIVACY";

    /**
     * Quote keys split the phone number from the in-hours and out-of-hours texts.
     */
    public static final String GET_QUOTE_PHONE_NUMBER = "GET_QUOTE_PHONE_NUMBER";
    public static final String GET_QUOTE_IN_BUSINESS_HOURS = "GET_QUOTE_IN_BUSINESS_HOURS";
    public static final String GET_QUOTE_OUT_BUSINESS_HOURS = "GET_QUOTE_OUT_BUSINESS_HOURS";

    public static final String SCORING_MORE_INFO_LINK = "SCORING_MORE_INFO_LINK";

    /**
     * One feedback key per driving behaviour, used to look up the message for that behaviour.
     */
    public static final String FEEDBACK_ACCEL = "FEEDBACK_ACCEL";
    public static final String FEEDBACK_BRAKE = "FEEDBACK_BRAKE";
    public static final String FEEDBACK_TURN = "FEEDBACK_TURN";
    public static final String FEEDBACK_IDLE_TIME = "FEEDBACK_IDLE_TIME";
    public static final String FEEDBACK_SPEEDING = "FEEDBACK_SPEEDING";
    /**
     * Second speeding key, kept apart from FEEDBACK_SPEEDING for speeding shown without limit
     * information.
     */
    public static final String FEEDBACK_SPEEDING_WITHOUT_LIMIT_INFO = "FEEDBACK_SPEEDING_WITHOUT_LIMIT_INFO";
    public static final String FEEDBACK_DISTRACTION = "FEEDBACK_DISTRACTION";
    /**
     * Phone distraction and screen tapping have their own keys beside the general
     * FEEDBACK_DISTRACTION.
     */
    public static final String FEEDBACK_PHONE_DISTRACTION = "FEEDBACK_PHONE_DISTRACTION";
    public static final String FEEDBACK_SCREEN_TAPPING = "FEEDBACK_SCREEN_TAPPING";

    /**
     * Popup keys come in title and description pairs that are looked up separately.
     */
    public static final String DEAUTHORIZE_DEVICE_POPUP_TITLE = "DEAUTHORIZE_DEVICE_POPUP_TITLE";
    public static final String DEAUTHORIZE_DEVICE_POPUP_DESCRIPTION = "DEAUTHORIZE_DEVICE_POPUP_DESCRIPTION";

    public static final String TERMS_DECLINE_BUTTON_POPUP_TITLE = "TERMS_DECLINE_BUTTON_POPUP_TITLE";
    public static final String TERMS_DECLINE_BUTTON_POPUP_DESCRIPTION = "TERMS_DECLINE_BUTTON_POPUP_DESCRIPTION";

    /**
     * Facebook keys are distinct from the generic SHARE_ keys further down.
     */
    public static final String FACEBOOK_SHARE_LINK = "FACEBOOK_SHARE_LINK";
    public static final String FACEBOOK_SHARE_LEADERBOARD = "FACEBOOK_SHARE_LEADERBOARD";
    public static final String FACEBOOK_SELECT_FRIEND = "FACEBOOK_SELECT_FRIEND";

    /**
     * Registration, login and profile each have their own ZA_ID key rather than sharing one.
     */
    public static final String REGISTER_EMAIL_INFO_POPUP = "REGISTER_EMAIL_INFO_POPUP";
    public static final String REGISTER_ZA_ID_INFO_POPUP = "REGISTER_ZA_ID_INFO_POPUP";
    public static final String LOGIN_ZA_ID_EXPLAIN = "LOGIN_ZA_ID_EXPLAIN";
    public static final String UPDATE_PROFILE_ZA_ID_INFO_POPUP = "UPDATE_PROFILE_ZA_ID_INFO_POPUP";
    public static final String TRIP_LABELING_TUTORIAL_DESCRIPTION = "TRIP_LABELING_TUTORIAL_DESCRIPTION";
    public static final String TRIP_RECORDING_DESCRIPTION = "TRIP_RECORDING_DESCRIPTION";

    public static final String VEHICLE_MAKE_LIST = "VEHICLE_MAKE_LIST";
    public static final String TAG_FCC_STATEMENT = "TAG_FCC_STATEMENT";

    public static final String DISCLAIMER = "DISCLAIMER";

    // 2. Additional keys

    public static final String DRIVE_WELL_AND_WIN = "DRIVE_WELL_AND_WIN";
    /**
     * Keys in this second group are named apart from the first but are looked up in the same
     * materials map.
     */
    public static final String TERMS_TRIAL = "TERMS_TRIAL";

    public static final String DASH_INTRO_POPUP = "DASH_INTRO_POPUP";

    /**
     * Score sharing has title, text and a separate SHARE_URL key; map and badge sharing have only
     * title and text.
     */
    public static final String SHARE_TITLE_SCORE = "SHARE_TITLE_SCORE";
    public static final String SHARE_TEXT_SCORE = "SHARE_TEXT_SCORE";
    public static final String SHARE_URL = "SHARE_URL";

    public static final String SHARE_TITLE_MAP = "SHARE_TITLE_MAP";
    public static final String SHARE_TEXT_MAP = "SHARE_TEXT_MAP";

    public static final String SHARE_TITLE_BADGE = "SHARE_TITLE_BADGE";
    public static final String SHARE_TEXT_BADGE = "SHARE_TEXT_BADGE";

    /**
     * Leaderboard sharing keys, distinct from FACEBOOK_SHARE_LEADERBOARD above.
     */
    public static final String SHARE_TEXT_LEADERBOARD = "SHARE_TEXT_LEADERBOARD";
    public static final String SHARE_TITLE_LEADERBOARD = "SHARE_TITLE_LEADERBOARD";

    /**
     * Keyed by the constants above; may hold any subset of them, or be null if the constructor got
     * null.
     */
    public Map<String, MarketingMaterial> materials;
    /**
     * Sequence number sent with the materials, kept as a plain int.
     */
    public int sequence;

    public MarketingMaterials(int sequence, Map<String, MarketingMaterial> materials) {
        // Runs AppServerResponse's no-argument constructor before the two fields are set.
        super();
        this.sequence = sequence;
        // Stores the map reference passed in, so later changes through that reference show up here
        // too.
        this.materials = materials;
    }

    @Override
    public String toString() {
        // Map formatting is left to prettyPrintMap; the sequence is printed first.
        return "MarketingMaterials [sequence=" + sequence + ", materials=" + StringUtilsKt.prettyPrintMap(materials) + "]";
    }

}
