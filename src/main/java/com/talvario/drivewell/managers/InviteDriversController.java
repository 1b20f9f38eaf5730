package com.talvario.drivewell.managers;

import android.content.Intent;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.talvario.drivewell.managers.models.GroupUserProfile;
import com.talvario.sdk.types.Profile;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen that shows the drivers on the user's policy and invites the unconnected ones by SMS.
 */
public interface InviteDriversController {
    /**
     * Validity of each entered number, shared by the helper methods.
     */
    Map<EditText, Boolean> editTextBooleanPair = new HashMap<>();

    void createInvitationFields(List<GroupUserProfile> nonConnectedDrivers);

    void getAllDrivers();

    void handleSkipInvitation(List<GroupUserProfile> connectedDrivers, List<GroupUserProfile> nonConnectedDrivers);

    void showAllDriversConnected();

    void showConnectedDrivers(List<GroupUserProfile> connectedDrivers);

    void handleProgressUserOnContinue(Profile profile, List<GroupUserProfile> nonConnectedDrivers,
                                      List<GroupUserProfile> nonConnectedDriversOnlyProfiles, List<EditText> invitationFields);

    void handleContinueUpdateData(List<EditText> invitationFields, List<GroupUserProfile> nonConnectedDrivers);

    void continueRegistration();

    boolean isValidForm(Profile profile, List<GroupUserProfile> nonConnectedDrivers,
                        List<GroupUserProfile> nonConnectedDriversOnlyProfiles, List<EditText> invitationFields);

    void updateBackendWithData(Map<GroupUserProfile, Boolean> validMobileFields);

    void showDialogUI(int title, int errorMessage, boolean isCancelledAllowed);

    TextWatcher getTextWatcher(PublishSubject<String> textWatchSubject);

    void performSetupResultsPair(Map<EditText, Boolean> invalidResults);

    void performSetupResults(boolean invitationsValid);

    boolean validateNumberEntry(List<EditText> invitations);

    Map<EditText, Boolean> validateNumberEntryPair(List<EditText> invitations);

    void setupSubscriptions(CompositeDisposable disposables, PublishSubject<String> textWatcherSubject, List<EditText> invitations);

    String resolveMarketingMaterialTextIfAvailable();

    Intent sendInvitationSMS(List<EditText> nonConnectedDrivers, String message);

    void handleIntentResults(int requestCode);

    void shouldDisableNavigation(ActionBar actionBar, boolean invitationsDelivered);
}
