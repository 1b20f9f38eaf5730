/*
 * Runs a screen that lists a group's drivers, takes a mobile number for each driver not yet
 * connected, saves those numbers and then opens an SMS app with an invitation. onCreate binds
 * number validation to a shared subject and field list. onViewCreated binds the views.
 * onActivityCreated loads both driver lists from the activity and then either moves straight on or
 * builds one input row per unconnected driver. Validation, saving and intent building are handed
 * to InviteDriversHelper, which gets this fragment as its controller. A backend status of 0
 * launches the SMS intent for a result, and that result sets a flag that onResume reads before
 * moving on to TabFragment.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.InviteDriversApiHelper;
import com.talvario.drivewell.managers.InviteDriversController;
import com.talvario.drivewell.managers.models.GroupUserProfile;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Profile;

import app.invite.InviteDriversHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InviteDriversFragment extends DwFragment implements InviteDriversController {

    public static final String TAG = "InviteDriversFragment";
    /**
     * Screen key used both for the resume and pause screen logs and for the skip and SMS tap
     * events.
     */
    public final AppAnalyticsScreenDw SCREEN = AppAnalyticsScreenDw.VIEW_INVITE_DRIVERS;
    /**
     * Label logged when the screen was opened from the more menu; otherwise the literal
     * "onboarding" is logged.
     */
    public final String ANALYTICS_SCREEN_LABEL_MORE = "from_more";
    /**
     * Argument key read in onActivityCreated; a missing bundle or key counts as false.
     */
    public static final String IS_ROUT_FROM_MORE_MENU = "IS_ROUT_FROM_MORE_MENU";
    /**
     * The same list object is passed to setupSubscriptions in onCreate, before any rows exist, so
     * it is filled and cleared in place rather than replaced.
     */
    public List<EditText> mInvitationFields = new ArrayList<>();
    /**
     * Both driver lists stay null until getAllDrivers runs in onActivityCreated.
     */
    public List<GroupUserProfile> mNonConnectedDrivers;
    public List<GroupUserProfile> mConnectedDrivers;
    public LinearLayout invitationLayout;
    public LinearLayout connectedLayout;
    /**
     * One formatter instance, created in the constructor, is attached to every mobile field.
     */
    public TextWatcher phoneNumberFormatting;
    public Button continueButton;
    public Button skipButton;
    public CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Every row's number watcher feeds this one subject, so validation sees edits from all rows on
     * a single stream.
     */
    public PublishSubject<String> mTextWatcherSubject = PublishSubject.create();
    public TextView title;
    public TextView details;
    /**
     * Set by handleIntentResults and read in onResume to decide whether to leave the screen.
     */
    public boolean invitationsDelivered = false;
    public boolean isFromMoreMenu = false;


    public InviteDriversFragment() {
        phoneNumberFormatting = new PhoneNumberFormattingTextWatcher();
    }

    public static InviteDriversFragment newInstance() {
        return new InviteDriversFragment();
    }

    /**
     * -1 means no icon, and createInvitationFields only looks up an icon when this is above -1.
     */
    public int getIconResId() {
        return -1;
    }

    @Override
    public void createInvitationFields(List<GroupUserProfile> nonConnectedDrivers) {
        if(nonConnectedDrivers.isEmpty()) {
            showAllDriversConnected();
        } else {
            // A single number watcher is built once and shared by all rows.
            TextWatcher watcher = getTextWatcher(mTextWatcherSubject);
            LayoutInflater inflator = getLayoutInflater();

            for (int i = 0; i < nonConnectedDrivers.size(); i++) {
                // Inflated without attaching, so the row is fully set up before addView adds it
                // below.
                View formField = inflator.inflate(R.layout.field_invite_driver, invitationLayout, false);
                TextView name = (TextView) formField.findViewById(R.id.name);
                // Label is the driver's full name followed directly by the not-connected suffix
                // string.
                String shortCopy = nonConnectedDrivers.get(i).fullName() + mActivity.getString(R.string.invite_drivers_not_connected);
                name.setText(shortCopy);
                // The formatter is attached here, before the validation watcher is added on the
                // next line.
                EditText mobileNumber = setupMobileField((EditText) formField.findViewById(R.id.mobile_field));
                mobileNumber.addTextChangedListener(watcher);
                // Prefilling happens after both watchers are attached, so setText formats a
                // provided number and pushes it through validation like a typed one.
                if(getResources().getBoolean(R.bool.needsToShowProvidedMobile) && nonConnectedDrivers.get(i).phoneNumber() != null) {
                    mobileNumber.setText(formatPhoneNumber(nonConnectedDrivers.get(i).phoneNumber()));
                }
                // Rows are appended in driver order, so with a cleared list field i belongs to
                // driver i.
                mInvitationFields.add(mobileNumber);
                invitationLayout.addView(formField);
                if(getIconResId() > -1 && formField.findViewById(getIconResId()) != null) {
                    ImageView icon = (ImageView) formField.findViewById(getIconResId());
                    // The icon starts disabled and is left to connectIconIfAvailable.
                    icon.setEnabled(false);
                    connectIconIfAvailable(mobileNumber, icon);
                }
            }
        }
    }

    /**
     * Hook for wiring an icon to a field; it does nothing here.
     */
    public void connectIconIfAvailable(EditText mobileField, final ImageView icon) {
        // no icon by default
    }

    public String formatPhoneNumber(String phoneNumber) {
        // Without a context the first character is dropped and nothing else is formatted; the same
        // fallback is used when the SIM country is empty.
        if(getContext() == null) {
            return phoneNumber.substring(1);
        }
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country ISO code is uppercased before it is passed as the region for formatting.
        String countryCode = tm.getSimCountryIso().toUpperCase();
        if(TextUtils.isEmpty(countryCode)) {
            return phoneNumber.substring(1);
        } else {
            return PhoneNumberUtils.formatNumber(phoneNumber, countryCode);
        }
    }

    public EditText setupMobileField(EditText mobileField) {
        mobileField.addTextChangedListener(phoneNumberFormatting);
        return mobileField;
    }

    @Override
    public void getAllDrivers() {
        // Both lists come from the activity; this fragment does not load them itself.
        mNonConnectedDrivers = mActivity.getNonConnectedDrivers();
        mConnectedDrivers = mActivity.getConnectedDrivers();
    }

    @Override
    public void handleSkipInvitation(List<GroupUserProfile> connectedDrivers, List<GroupUserProfile> nonConnectedDrivers) {
        boolean noNonConnectedExist = nonConnectedDrivers.isEmpty();
        boolean noConnectedExist = connectedDrivers.isEmpty();
        // With no drivers at all there is nothing to invite or show, so the screen is skipped.
        if(noNonConnectedExist && noConnectedExist) {
            continueRegistration();
        } else {
            createInvitationFields(nonConnectedDrivers);
            showConnectedDrivers(connectedDrivers);
        }
    }

    @Override
    public void showAllDriversConnected() {
        // Hides the rows and the skip button and enables continue, since nothing is left to
        // invite.
        invitationLayout.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        title.setText(R.string.title_all_connected);
        details.setText(R.string.details_all_connected);
        continueButton.setEnabled(true);
    }

    @Override
    public void showConnectedDrivers(List<GroupUserProfile> connectedDrivers) {
        if(connectedDrivers.isEmpty()) {
            // With no connected drivers the whole connected section is hidden.
            connectedLayout.setVisibility(View.GONE);
        } else {
            LayoutInflater inflator = getLayoutInflater();
            for(int i = 0; i < connectedDrivers.size(); i++) {
                TextView alreadyConnected = (TextView) inflator.inflate(R.layout.text_view_connected_driver, connectedLayout, false);
                // A row is added only when inflation returned a view.
                if(alreadyConnected != null) {
                    alreadyConnected.setText(connectedDrivers.get(i).fullName());
                    connectedLayout.addView(alreadyConnected);
                }
            }
        }
    }

    @Override
    public void handleProgressUserOnContinue(Profile profile, List<GroupUserProfile> mNonConnectedDrivers, List<GroupUserProfile> mNonConnectedDriversOnlyProfiles, List<EditText> mInvitationFields) {
        // The continue click passes the connected drivers as the second argument and the
        // unconnected ones as the third; this method hands them on unchanged.
        boolean isValidForm = isValidForm(profile, mNonConnectedDrivers, mNonConnectedDriversOnlyProfiles, mInvitationFields);
        if(isValidForm) {
            // True when there are no input rows, in which case there is nothing to save and
            // registration continues.
            boolean nonConnectedExist = mInvitationFields.isEmpty();
            if(nonConnectedExist) {
                continueRegistration();
                return;
            }
            // Logs the SMS-invoked tap event before the numbers are saved.
            logTapEventsIfRequired(false);
            // Uses the field list rather than the parameter; on the continue path both are the
            // same object.
            handleContinueUpdateData(this.mInvitationFields, mNonConnectedDriversOnlyProfiles);
        }
    }

    @Override
    public void handleContinueUpdateData(List<EditText> mInvitationFields, List<GroupUserProfile> nonConnectedDrivers) {
        InviteDriversHelper.saveEditedPhoneNumbers(this, mInvitationFields, nonConnectedDrivers);
    }

    private void skippedInviting() {
        // Skipping logs the skip event and leaves without saving any numbers.
        logTapEventsIfRequired(true);
        continueRegistration();

    }

    @Override
    public void continueRegistration() {
        mActivity.showFragment("TabFragment");
    }

    @Override
    public boolean isValidForm(Profile profile, List<GroupUserProfile> mNonConnectedDrivers, List<GroupUserProfile> mNonConnectedDriversOnlyProfiles, List<EditText> mInvitationFields) {
        return InviteDriversHelper.validateInvites(this, profile, mNonConnectedDrivers, mNonConnectedDriversOnlyProfiles, mInvitationFields);
    }

    @Override
    public void updateBackendWithData(Map<GroupUserProfile, Boolean> validMobileFields) {
        InviteDriversApiHelper inviteDriversHelper = InviteDriversApiHelper.getInstance();
        // The request runs on the io scheduler and its result is handled on the main thread,
        // because the handlers touch the activity and the UI.
        Disposable disposable = inviteDriversHelper.updateUserProfilesMobileField(validMobileFields, mActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseStatus -> {
                    switch(responseStatus) {
                        // Status 0: the numbers were saved, so policy members are refreshed before
                        // the SMS step.
                        case 0:
                            mActivity.refreshPolicyMembers();
                            boolean sentMessages = handleSendingInvitesSMS(mInvitationFields, getString(R.string.invitation_text_message));
                            // If no SMS app was launched, the user moves on now; otherwise moving
                            // on waits for the activity result and onResume.
                            if(!sentMessages) {
                                continueRegistration();
                            }
                            break;
                        // Status 1 shows the duplicate-number dialog and keeps the user on this
                        // screen.
                        case 1:
                            mActivity.showDialog(R.string.title_duplicate_number, R.string.error_duplicate_number,true);
                            break;
                        // Any other status moves on without sending invitations.
                        default:
                            continueRegistration();
                            break;
                    }
                }, throwable -> {
                    // A failed request is logged and the user still moves on.
                    Log.e(TAG," error attempting to make request to profilefields " + throwable);
                    continueRegistration();
                });
        // Tracked so that onDestroy can dispose it and a late response is not handled.
        mCompositeDisposable.add(disposable);
    }

    private boolean handleSendingInvitesSMS(List<EditText> validMobileFields, String baseMessage) {
        Intent sendTxtIntent = sendInvitationSMS(validMobileFields, baseMessage);
        // resolveActivity checks that an installed app can handle the intent before it is started.
        if (sendTxtIntent != null && sendTxtIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            // Must equal the code checked in handleIntentResults.
            int TXTMESSAGE_CHECK_RESULT = 1234;
            startActivityForResult(sendTxtIntent, TXTMESSAGE_CHECK_RESULT);
            return true;
        } else {
            Toast.makeText(getContext(), getString(R.string.no_sms_provider), Toast.LENGTH_SHORT).show();
            CLog.w("InviteDriversFragment", getString(R.string.no_sms_provider), null);
            return false;
        }
    }

    @Override
    public void showDialogUI(int title, int errorMessage, boolean isCancelledAllowed) {
        // mActivity may be null while the fragment is detached, in which case no dialog is shown.
        if(mActivity != null) {
            mActivity.showDialog(title, errorMessage, isCancelledAllowed);
        }
    }

    @Override
    public TextWatcher getTextWatcher(PublishSubject<String> textWatchSubject) {
        return InviteDriversHelper.createNumberWatcher(this, textWatchSubject);
    }

    @Override
    public void performSetupResultsPair(Map<EditText, Boolean> invalidResults) {
    }

    @Override
    public void performSetupResults(boolean invitationsValid) {
        // Validation results can arrive before onViewCreated has bound the button, hence the null
        // check.
        if(continueButton != null) {
            continueButton.setEnabled(invitationsValid);
        }
    }

    @Override
    public boolean validateNumberEntry(List<EditText> mInvitations) {
        return InviteDriversHelper.anyValidNumber(this, mInvitations);
    }

    @Override
    public Map<EditText, Boolean> validateNumberEntryPair(List<EditText> mInvitations) {
        return InviteDriversHelper.recordNumberValidity(this, mInvitations);
    }

    @Override
    public void setupSubscriptions(CompositeDisposable disposables, PublishSubject<String> textWatcherSubject, List<EditText> invitations) {
        InviteDriversHelper.bindNumberValidation(this, disposables, textWatcherSubject, invitations);

    }

    @Override
    public String resolveMarketingMaterialTextIfAvailable() {
        final String SMS_TEXT = "INVITATION_SMS_TEXT";
        MarketingMaterial m = mMarketing.resolve(SMS_TEXT);
        String text;
        // Returns the marketing text only when an entry exists and its text is non-empty;
        // otherwise null.
        if (m != null && !TextUtils.isEmpty(text = m.text)) {
            return m.text;
        }
        return null;
    }

    @Override
    public Intent sendInvitationSMS(List<EditText> nonConnectedDrivers, String message) {
        return InviteDriversHelper.buildInviteIntent(this, nonConnectedDrivers, message);
    }

    public void logTapEventsIfRequired(boolean isSkip) {
        // true logs the skip event and false logs the SMS-invoked event.
        analyticsLogger.logEvent(SCREEN, isSkip ? AppAnalyticsScreenDw.INVITE_DRIVERS_SKIPPED : AppAnalyticsScreenDw.INVITE_DRIVERS_SMS_INVOKED);
    }

    @Override
    public void handleIntentResults(int requestCode) {
        int TXTMESSAGE_CHECK_RESULT = 1234;
        if(requestCode == TXTMESSAGE_CHECK_RESULT) {
            invitationsDelivered = true;
        }
    }

    @Override
    public void shouldDisableNavigation(ActionBar actionBar, boolean invitationsDelivered) {
        if(actionBar != null) {
            // The up button is hidden on every resume, so this screen cannot be left by the action
            // bar.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        // After the SMS app returns, the first resume moves on to TabFragment.
        if(invitationsDelivered) {
            continueRegistration();
        }
    }

    //lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleResId = R.string.toolbar_title_invite_drivers;
        mLayoutResId = R.layout.fragment_invite_drivers;
        // Validation is wired up before any rows exist; rows added later share the same subject
        // and list.
        setupSubscriptions(mCompositeDisposable, mTextWatcherSubject, mInvitationFields);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        title = (TextView) mFragmentView.findViewById(R.id.title);
        title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
        TextView connectedTitle = (TextView) mFragmentView.findViewById(R.id.connected_title);
        connectedTitle.setTypeface(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
        details = (TextView) mFragmentView.findViewById(R.id.details);
        invitationLayout = (LinearLayout) mFragmentView.findViewById(R.id.invitation_layout);
        connectedLayout = (LinearLayout) mFragmentView.findViewById(R.id.connected_layout);
        skipButton = (Button) mFragmentView.findViewById(R.id.skip_button);
        skipButton.setOnClickListener(view1 -> skippedInviting());
        continueButton = (Button) mFragmentView.findViewById(R.id.continue_button);
        // Continue stays disabled until validation enables it through performSetupResults or every
        // driver is already connected.
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(view1 -> handleProgressUserOnContinue(mActivity.mProfile, mConnectedDrivers, mNonConnectedDrivers, mInvitationFields));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always passes the SMS request code whatever requestCode and resultCode are, so any
        // returned result, including a cancel, sets invitationsDelivered.
        handleIntentResults(1234);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        isFromMoreMenu = args != null && args.getBoolean(IS_ROUT_FROM_MORE_MENU, false);
        // Clearing in place keeps the list object that onCreate handed to setupSubscriptions and
        // drops fields left from an earlier view before the rows are rebuilt.
        mInvitationFields.clear();
        getAllDrivers();
        // Arguments are passed connected first, unconnected second, matching the parameter order.
        handleSkipInvitation(mConnectedDrivers, mNonConnectedDrivers);
    }

    @Override
    public void onResume() {
        super.onResume();
        // true marks the screen as shown; onPause logs the same label with false.
        analyticsLogger.logCustomScreen(SCREEN, true, isFromMoreMenu ? ANALYTICS_SCREEN_LABEL_MORE : "onboarding", null);
        ActionBar actionBar = mActivity.getSupportActionBar();
        shouldDisableNavigation(actionBar, invitationsDelivered);
    }

    @Override
    public void onPause() {
        super.onPause();
        analyticsLogger.logCustomScreen(SCREEN, false, isFromMoreMenu ? ANALYTICS_SCREEN_LABEL_MORE : "onboarding", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes both the validation subscriptions and any pending backend request.
        if(mCompositeDisposable != null) mCompositeDisposable.dispose();
    }
}
