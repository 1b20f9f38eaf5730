/*
 * Builds the dialog for sending feedback about a map event on a trip. The dialog takes its title
 * and message from the activity's currentMarker and collects a comment, plus an expected speed
 * limit for speeding events. newInstance puts the event type and the distraction flag into the
 * arguments and keeps the activity in a field. onCreateDialog builds the AlertDialog, and its Send
 * button checks the comment, then either prompts for an email through EmailDialog or hands the
 * data to collectAndSendFeedbackData. While the dialog is resumed, an inner bus subscriber relays
 * profile changes, which send the feedback once the email prompt has been answered, and feedback
 * responses, which open a success or error dialog.
 */
package com.talvario.drivewell.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.widgets.EmailDialog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.MapFeedbackResponse;
import com.talvario.sdk.types.Profile;

import app.text.TextHelper;

import com.squareup.otto.Subscribe;

public class TripDetailFeedbackDialog extends AppCompatDialogFragment {

    /**
     * Bundle keys written by newInstance and read back in onCreateDialog.
     */
    public static final String ARG_TYPE = "type";
    public static final String PREMIUM_DISTRACTION_EVENTS = "premium_distraction_events_enabled";
    public static final String TAG = "TripDetailFeedbackDialog";

    /**
     * Assigned in newInstance rather than restored from the arguments, which is why the code
     * checks it for null before use.
     */
    public TripDetailActivity mActivity;
    public RelativeLayout mSpeedFeedbackContainer;
    public EditText mFeedbackComment;
    public EditText mExpectedSpeedLimit;
    public TextView mExpectedSpeedLimitUnits;
    /**
     * Keeps onResume and onPause from registering or unregistering the subscriber twice.
     */
    public boolean mIsLocalBusRegistered = false;
    /**
     * The bus registers this inner object, not the fragment, so the fragment's own
     * onProfileChanged is reached only through forwarding.
     */
    public Subscriber mSubscriber = new Subscriber();

    /**
     * Kept so the success callback can dismiss it and the show listener can reach its Send button.
     */
    public androidx.appcompat.app.AlertDialog dialog;

    public boolean isPremiumDistractionEventsEnabled;

    public static TripDetailFeedbackDialog newInstance(MapEventType type, TripDetailActivity activity, boolean isPremiumDistractionEventsEnabled) {
        TripDetailFeedbackDialog fragment = new TripDetailFeedbackDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TYPE, type);
        args.putBoolean(PREMIUM_DISTRACTION_EVENTS, isPremiumDistractionEventsEnabled);
        fragment.setArguments(args);
        fragment.mActivity = activity;
        return fragment;
    }

    private class Subscriber {
        @Subscribe
        public void onProfileChanged(Profile profile) {
            // Forwards to the outer method, which holds the logic for sending after the email
            // prompt.
            TripDetailFeedbackDialog.this.onProfileChanged(profile);
        }

        @Subscribe
        public void onMapFeedbackResponse(MapFeedbackResponse response) {
            TextHelper.logVerboseObject("onMapFeedbackResponse ", response, TAG);
            if (mActivity == null) {
                return;
            }
            if (response.isSuccess) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.supportEmailSuccessTitle)
                        .setMessage(R.string.supportEmailSuccessBody).setPositiveButton(R.string.OK, (dialogInterface, i) -> {
                    // Confirming success closes the feedback dialog as well and ends the
                    // activity's interactive mode.
                    TripDetailFeedbackDialog.this.dialog.dismiss();
                    mActivity.stopInteractiveMode();
                });
                builder.create().show();
            } else {
                Context context = mActivity;
                TextHelper.logVerboseObject("ErrorReq ", response, TAG);
                Spanned message;
                // An httpCode of -1 is treated as a network failure. Other codes are mapped
                // through the server error strings, falling back to the network message when no
                // mapping is found.
                if (response.httpCode == -1) {
                    message = Html.fromHtml(context.getString(R.string.network_error_body));
                } else {
                    message = ErrorCodeToErrorMessage.convertErrorCodeToErrorMessage(TAG, response.errorResult,
                            context.getResources().getStringArray(R.array.appserver_error_code_strings));
                    if (message == null) {
                        message = Html.fromHtml(context.getString(R.string.network_error_body));
                    }
                }
                ErrorCodeToErrorMessage.createErrorDialog(context, message, R.string.ok, R.string.sorry).show();
            }
        }
    }


    /**
     * Shows the expected speed limit input used for speeding feedback.
     */
    private void showSpeeding() {
        mSpeedFeedbackContainer.setVisibility(View.VISIBLE);
        // The units label switches to km/h only when the activity is known and does not prefer
        // miles; otherwise it keeps its current text.
        if (mActivity != null && !mActivity.isMilesPreferred())
            mExpectedSpeedLimitUnits.setText(R.string.mapFeedbackExpectedSpeedLimitKPH);
        // Makes the speed field focusable and gives it focus, so typing starts there.
        mExpectedSpeedLimit.setFocusableInTouchMode(true);
        mExpectedSpeedLimit.requestFocus();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        // Without an event type or an activity, a blank dialog is returned so the framework still
        // receives a Dialog.
        if (getArguments() == null || !getArguments().containsKey(ARG_TYPE) ||
                mActivity == null) {
            return builder.create();
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null root is used because the AlertDialog hosts the view, which is why the lint
        // warning is suppressed.
        @SuppressLint("InflateParams")
        View contentView = inflater.inflate(R.layout.fragment_trip_feedback_dialog, null);
        builder.setView(contentView);

        mSpeedFeedbackContainer = (RelativeLayout) contentView.findViewById(R.id.speed_feedback_container);
        mExpectedSpeedLimit = (EditText) contentView.findViewById(R.id.expected_speed_limit_edit);
        mExpectedSpeedLimitUnits = (TextView) contentView.findViewById(R.id.expected_speed_limit_units);
        mFeedbackComment = (EditText) contentView.findViewById(R.id.feedback_comment);
        MapEventType type = getArguments().getParcelable(ARG_TYPE);
        // For SPEEDING, the speed-limit input appears only when the config check returns false.
        if ( type.equals(MapEventType.SPEEDING) ) {
            boolean shouldShow = ConfigUtils.shouldShowSpeedingPopupWithoutSpeedLimit(mActivity);
            if ( !shouldShow ) {
                showSpeeding();
            }
        }

        // Defaults to false when the key is missing.
        boolean isDistractionEventsEnabled = getArguments().getBoolean(PREMIUM_DISTRACTION_EVENTS);

        if (isDistractionEventsEnabled && type == MapEventType.PHONE_MOVED) {
            // phone motion event
            builder.setTitle(R.string.scoreBreakdownKeyPhoneMotion);
        } else if (isDistractionEventsEnabled && type == MapEventType.TAPPING) {
            // tapping event
            builder.setTitle(R.string.mapTripTapping);
        } else {
            // default: use the marker title
            String title = mActivity.currentMarker.getTitle();
            builder.setTitle(title);
        }

        // A null snippet means no message is set below.
        String message = mActivity.currentMarker.getSnippet();

        if (isDistractionEventsEnabled && message != null) {
            // keep only the text after the first "|" and the character following it
            int separator = message.indexOf("|");
            if (separator >= 0) {
                // For "Hard brake| 42 mph" the separator is at 10, so text starts at 12, giving
                // "42 mph"; for "ab|" Math.min clamps the start to 3, giving "", so no message is
                // set.
                message = message.substring(Math.min(separator + 2, message.length()), message.length());
            }
        }

        if (message != null && !message.isEmpty()) {
            builder.setMessage(message);
        }

        // Setting a null listener here lets the real listener, added in the show listener,
        // override the default dismissal. A blank comment then leaves the dialog open.
        builder.setPositiveButton(R.string.contactUsByEmailSend, null);
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            // do nothing with the negative button
        });
        dialog = builder.create();
        // The window can be null, so the background is set only when it exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        // The listener is attached on show because getButton returns the button only after the
        // dialog is shown.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            // A whitespace-only comment is rejected with an inline error and nothing is sent.
            if (mFeedbackComment.getText().toString().trim().isEmpty()) {
                mFeedbackComment.setError(getString(R.string.mapFeedbackCannotBeBlank));
                return;
            }

            if (mActivity == null)
                return;

            String email = mActivity.mModel.getAccountManager().getUserEmail();
            if (email == null) { // ask for an email address first
                EmailDialog.newInstance(mActivity, getString(R.string.supportNeedEmailPrompt), null,
                        getString(R.string.cancel))
                        .show(mActivity.getFragmentManager(), TAG);
                // Marks that the next successful Profile with an email should trigger the send in
                // onProfileChanged.
                mEmailDialogShown = true;
            } else {
                // The speed limit is passed as trimmed text, which is empty when the field was
                // hidden or left blank.
                mActivity.collectAndSendFeedbackData(TextHelper.trimmedText(mFeedbackComment), mExpectedSpeedLimit.getText().toString().trim());
            }
        }));

        dialog.show();
        return dialog;
    }

    public boolean mEmailDialogShown = false; // true iff a nag email dialog has been shown

    @Override
    public void onPause() {
        super.onPause();
        // Resetting the flag lets the next onResume register the subscriber again.
        if (mIsLocalBusRegistered) {
            BusProvider.bus.unregister(mSubscriber);
            mIsLocalBusRegistered = false;
        }
    }

    @Subscribe
    public void onProfileChanged(Profile profile) {
        // Only a successful profile that carries an email, received after the email prompt was
        // shown, sends the feedback.
        if (profile.isSuccess) {
            if (mActivity != null && mEmailDialogShown) {
                String email = profile.email;
                if (email != null) // nagged the user and got a successful response
                    mActivity.collectAndSendFeedbackData(TextHelper.trimmedText(mFeedbackComment), mExpectedSpeedLimit.getText().toString().trim());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsLocalBusRegistered) {
            BusProvider.bus.register(mSubscriber);
            mIsLocalBusRegistered = true;
        }
    }
}
