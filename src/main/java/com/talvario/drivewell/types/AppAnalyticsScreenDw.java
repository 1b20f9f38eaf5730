/*
 * Lists the screens and user actions the app reports to analytics, each tied to a fixed category
 * string. Every constant passes its string to the constructor, which stores it in category, and
 * getCategory returns that string to satisfy AppAnalyticsScreen, so code that accepts that
 * interface can log any of these entries. The blank lines split the list into groups: general
 * screens with permission prompts, location and onward flows, the enjoyment popup, the rating
 * invite popup, and feedback with the remaining screens. Most strings begin with "cmt_", but not
 * all, and a constant's name does not always match its string.
 */
package com.talvario.drivewell.types;

import com.talvario.sdk.types.AppAnalyticsScreen;

public enum AppAnalyticsScreenDw implements AppAnalyticsScreen {
    /**
     * The category strings, not the constant names, are what getCategory reports, so renaming a
     * constant keeps the reported value while editing a string changes it.
     */
    WELCOME_SCREEN("cmt_welcome"),
    INVITE_CONTACTS("cmt_invite_contacts"),
    ADD_FRIEND("cmt_add_friend"),
    VIEW_DAILY_SUMMARY("cmt_daily"),
    VIEW_WEEKLY_SUMMARY("cmt_weekly"),
    MOTION_PERMISSION("cmt_motion_permission"),
    MOTION_LOCKOUT("cmt_motion_lockout"),
    LOCATION_LOCKOUT("cmt_location_lockout"),
    BLUETOOTH_LOCKOUT("cmt_bluetooth_lockout"),
    COMBO_LOCKOUT("cmt_combo_lockout"),
    RESTRICTION_LOCKOUT("cmt_restriction_lockout"),
    COMBO_LOCKOUT_FIX_IT("cmt_combo_lockout_fix_it"),
    LOCATION_LOCKOUT_FIX_IT("cmt_location_lockout_fix_it"),
    MOTION_LOCKOUT_FIX_IT("cmt_motion_lockout_fix_it"),
    BLUETOOTH_LOCKOUT_FIX_IT("cmt_bluetooth_lockout_fix_it"),
    CMT_FAQ("cmt_faq"),
    MORE_MENU("cmt_more"),
    DASHBOARD("cmt_dashboard"),
    PROFILE("cmt_profile"),
    LINK_TAG_SUCCESS("cmt_link_tag_success"),
    LINK_TAG_FAILURE("cmt_link_tag_failure"),
    REGISTRATION_PIN_SCREEN("cmt_registration_pin"),
    COMPLETED_REGISTRATION("cmt_completed_registration"),
    /**
     * These two categories lack the "cmt_" prefix used by nearly every other entry.
     */
    INTERACTIVE_MODE("entered_interactive_mode"),
    NEXT_RISK_EVENT("next_risk_event_checked"),
    /**
     * Request, allow and refuse are separate entries, so one prompt can report each outcome on its
     * own.
     */
    REQUESTED_MOTION_PERMISSION("cmt_motion_permission_requested"),
    ALLOWED_MOTION_PERMISSION("cmt_motion_permission_allowed"),
    REFUSED_MOTION_PERMISSION("cmt_motion_permission_refused"),
    MOTION_PERMISSION_ADDL_INFO("cmt_motion_permission_addl_info"),

    /**
     * Location entries split into a generic form and "using" and "always" forms, each with its own
     * request, allow and screen category.
     */
    REQUESTED_LOCATION_PERMISSION("cmt_location_permission_requested"),
    REQUESTED_LOCATION_PERMISSION_USING("cmt_location_permission_using_requested"),
    REQUESTED_LOCATION_PERMISSION_ALWAYS("cmt_location_permission_always_requested"),
    ALLOWED_LOCATION_PERMISSION("cmt_location_permission_allowed"),
    ALLOWED_LOCATION_PERMISSION_USING("cmt_location_permission_using_allowed"),
    ALLOWED_LOCATION_PERMISSION_ALWAYS("cmt_location_permission_always_allowed"),
    REFUSED_LOCATION_PERMISSION("cmt_location_permission_refused"),
    LOCATION_PERMISSION_ADDL_INFO("cmt_location_permission_addl_info"),
    LOCATION_PERMISSION_USING("cmt_location_permission_using"),
    LOCATION_PERMISSION_ALWAYS("cmt_location_permission_always"),
    /**
     * Names and strings differ here: YES reports "..._always_setting" and NO reports
     * "..._always_refused".
     */
    LOCATION_SETTINGS_YES("cmt_location_permission_always_setting"),
    LOCATION_SETTINGS_NO("cmt_location_permission_always_refused"),
    BATTERY_OPTIMIZATION_ONBOARDING("cmt_samsung_battery_onboarding"),
    BATTERY_OPTIMIZATION_LOCKOUT("cmt_samsung_battery_lockout"),
    VIEW_DISTRACTION_SUMMARY("cmt_distraction_summary"),
    VEHICLES_LIST("cmt_vehicles"),
    VEHICLES_SKIPPED("cmt_vehicles_skip"),
    TAG_LINK("cmt_tag_linking"),
    VEHICLE_DETAILS("cmt_vehicle_detail"),
    /**
     * VIEW_INVITE_DRIVERS reports "cmt_invite_drivers_sms", so searching reports by the constant
     * name will not find it.
     */
    VIEW_INVITE_DRIVERS("cmt_invite_drivers_sms"),
    INVITE_DRIVERS_SMS_INVOKED("cmt_invite_drivers_invoke_sms"),
    INVITE_DRIVERS_SKIPPED("cmt_invite_drivers_skip"),
    VIEW_IMPACT_DETECTED("cmt_impact_detected"),
    VIEW_IMPACT_RESPONSE_YES("cmt_impact_response_yes"),
    VIEW_IMPACT_RESPONSE_NO("cmt_impact_response_no"),

    /**
     * The enjoyment popup reports under "cmt_enjoying_" strings even though the constants say
     * RATING.
     */
    RATING_POPUP_SHOWN("cmt_enjoying_popup_shown"),
    TAPPED_POSITIVE_RATING("cmt_enjoying_tapped_positive"),
    TAPPED_NEUTRAL_RATING("cmt_enjoying_tapped_neutral"),
    TAPPED_NEGATIVE_RATING("cmt_enjoying_tapped_negative"),
    DISMISS_RATING_POPUP("cmt_enjoying_tapped_dismiss"),

    /**
     * A separate popup from the one above; its strings use "cmt_rating_popup_".
     */
    RATING_INVITE_POPUP_SHOWN("cmt_rating_popup_shown"),
    RATING_INVITE_RESPONSE_YES("cmt_rating_popup_yes"),
    RATING_INVITE_RESPONSE_NO("cmt_rating_popup_no"),

    FEEDBACK_POPUP_SHOWN("cmt_feedback_popup_shown"),
    FEEDBACK_RESPONSE_YES("cmt_feedback_popup_yes"),
    FEEDBACK_RESPONSE_NO("cmt_feedback_popup_no"),
    TAG_DISCLOSURE("cmt_tag_disclosure"),
    TERMS_ACCEPTED("cmt_tnc_accepted"),
    TERMS_DECLINED("cmt_tnc_declined"),
    TERMS_BACK_PRESSED("cmt_tnc_back_pressed"),
    TRIP_LABEL_DEFINITION_POPUP("cmt_trip_label_definition_popup"),
    CONTACT_US_HELP("cmt_contact_us_help"),
    CONTACT_US_HELP_SEND("cmt_contact_us_help_send"),
    CONTACT_US_FEEDBACK("cmt_contact_us_app_feedback"),
    CONTACT_US_FEEDBACK_SEND("cmt_contact_us_app_feedback_send"),
    LINK_TAG_BUTTON_PRESSED("cmt_link_tag_button_pressed"),
    SAFETY_REMINDER_SCREEN("cmt_safety_reminder"),
    ADD_VEHICLE_SCREEN("cmt_add_vehicle"),
    EDIT_VEHICLE_SCREEN("cmt_edit_vehicle"),
    PROVIDE_EMAIL_SCREEN("cmt_collect_email"),
    /**
     * The semicolon ends the constant list; new entries go before it with a comma after the
     * previous one.
     */
    PROVIDE_MOBILE_NUMBER_SCREEN("cmt_collect_mobile");

    /**
     * Set once per constant by the constructor and public, so it can also be read directly instead
     * of through getCategory.
     */
    public final String category;

    /**
     *
     * @param category the analytics category name for the screen
     */
    AppAnalyticsScreenDw(String category) {
        this.category = category;
    }

    @Override
    public String getCategory() {
        // Returns the string given to the constant in its declaration, e.g. "cmt_dashboard" for
        // DASHBOARD.
        return category;
    }
}
