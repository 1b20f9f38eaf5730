/*
 * Static helpers for inviting drivers by SMS, each working through an InviteDriversController
 * passed in. bindNumberValidation turns text edits into a debounced stream that re-validates every
 * number field and delivers the results to the controller on the main thread. validateInvites
 * checks entered numbers for US/Canadian format and against all known numbers, showing a dialog on
 * the first failure, and buildInviteIntent addresses an SMS app to every non-empty field.
 * saveEditedPhoneNumbers sends only new or changed member numbers to the controller.
 * recordNumberValidity writes into a map held statically on the controller.
 */
package app.invite;

import android.content.Intent;
import android.net.Uri;
import android.text.TextWatcher;
import android.widget.EditText;

import app.text.TextHelper;

import com.talvario.drivewell.R;
import com.talvario.drivewell.managers.InviteDriversController;
import com.talvario.drivewell.managers.models.GroupUserProfile;
import com.talvario.drivewell.util.SMSUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Profile;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Helper methods for InviteDriversController.
 */
public final class InviteDriversHelper {

    public static void bindNumberValidation(InviteDriversController controller,
            CompositeDisposable compositeDisposable,
            PublishSubject<String> subscriptionPublish,
            List<EditText> editTexts) {
        // Edits less than 200 ms apart collapse into one emission, and a repeated identical string
        // is dropped. The emitted string itself is ignored, because map re-validates the whole
        // editTexts list. Disposing compositeDisposable stops the pipeline.
        compositeDisposable.add(subscriptionPublish.debounce(200L, TimeUnit.MILLISECONDS).distinctUntilChanged()
                .map(value -> controller.validateNumberEntry(editTexts))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(results -> {
                    // An error is logged and ends the subscription, so later edits are no longer
                    // validated.
                    controller.performSetupResults(results);
                }, throwable -> CLog.e("ERROR ENABLING BUTTON", throwable.getLocalizedMessage())));
    }

    /**
     * Writes one flag per field into the controller's static editTextBooleanPair map and returns
     * that same map. Because the map is never cleared, entries from earlier calls stay in it.
     */
    public static Map<EditText, Boolean> recordNumberValidity(InviteDriversController controller, List<EditText> editTexts) {
        for (EditText entry : editTexts) {
            String s = entry.getText().toString().trim();

            // If entry invalid, push a flag as FALSE, else push as YES
            if(!SMSUtils.isValidUSCanadianNumber(s)) {
                InviteDriversController.editTextBooleanPair.put(entry, false);
            } else {
                InviteDriversController.editTextBooleanPair.put(entry, true);
            }
        }

        return InviteDriversController.editTextBooleanPair;
    }

    /**
     * Returns true at the first field whose trimmed text passes the check. An empty list gives
     * false.
     */
    public static boolean anyValidNumber(InviteDriversController controller, List<EditText> editTexts) {
        for (EditText entry : editTexts) {
            String s = entry.getText().toString().trim();

            // One valid entry is enough
            if(SMSUtils.isValidUSCanadianNumber(s)) {
                return true;
            }
        }
        return false;
    }

    public static TextWatcher createNumberWatcher(InviteDriversController controller, PublishSubject<String> subscriptionPublish) {
        return new smsNumberWatcher(subscriptionPublish);
    }

    public static Intent buildInviteIntent(InviteDriversController controller, List<EditText> recipientNumberEditTexts, String smsMessage) {
        // Each non-empty trimmed field is added unformatted, followed by ";". For example, fields
        // "5551234567", "" and "5559876543" give "smsto:5551234567;5559876543;". If every field is
        // empty, the URI is just "smsto:".
        StringBuilder numberBuilder = new StringBuilder("smsto:");
        for (EditText recipientNumberEditText : recipientNumberEditTexts) {
            String recipientNumber = TextHelper.trimmedText(recipientNumberEditText);
            if(!recipientNumber.isEmpty()) {
                numberBuilder.append(recipientNumber);
                // ; separates numbers
                numberBuilder.append(";");
            }
        }

        String inviteMessage = controller.resolveMarketingMaterialTextIfAvailable();
        // The controller's marketing text wins, and smsMessage is used only when that call returns
        // null.
        if(inviteMessage == null) {
            inviteMessage = smsMessage;
        }

        String uriString = numberBuilder.toString();

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse(uriString));
        sendIntent.putExtra("sms_body", inviteMessage);
        sendIntent.putExtra("exit_on_sent", true);
        return sendIntent;
    }

    public static boolean validateInvites(InviteDriversController controller,
            Profile profile,
            List<GroupUserProfile> initialEntries,
            List<GroupUserProfile> existingEntries,
            List<EditText> recipientNumberEditTexts) {
        // A null profile returns false without a dialog. Otherwise the method returns false with a
        // dialog at the first bad field, or true when every non-empty field passes.
        if (profile == null) {
            return false;
        }

        // Make sure to get rid of duplicates definitively
        HashSet<String> totalNumberHashSet = new HashSet<>();
        // The set is seeded with the user's mobile and every initial and existing member number as
        // stored. Entered numbers are compared after formatting.
        String userPhoneNum = profile.mobile;

        if(userPhoneNum != null) {
            totalNumberHashSet.add(userPhoneNum);
        }

        for(GroupUserProfile user: initialEntries) {
            totalNumberHashSet.add(user.phoneNumber());
        }

        for(GroupUserProfile user: existingEntries) {
            totalNumberHashSet.add(user.phoneNumber());
        }

        for(int i=0; i<recipientNumberEditTexts.size(); i++) {

            EditText entry = recipientNumberEditTexts.get(i);
            String s = TextHelper.trimmedText(entry);

            if(!s.isEmpty()) {

                if(!SMSUtils.isValidUSCanadianNumber(s)) {
                    controller.showDialogUI(R.string.title_invalid_number, R.string.error_invalid_number, true);
                    return false;
                } else {
                    // Valid number: format it and compare it with the known numbers
                    String userEnteredValidNumber = SMSUtils.formatInputToUSCanadianNumber(s);

                    // Field i pairs with existingEntries[i]. If that member already holds this
                    // exact number, the field is unchanged and skips the duplicate check, since
                    // its number is already in the set. Example: existing[0] holds A. Field 0
                    // reading A passes, but field 1 reading A finds A in the set and is rejected.
                    boolean isExistingNumber = false;
                    if( i < existingEntries.size()) {
                        GroupUserProfile obtainedProfile = existingEntries.get(i);
                        isExistingNumber = obtainedProfile.hasPhoneNumber()
                                && userEnteredValidNumber.equalsIgnoreCase(obtainedProfile.phoneNumber());
                    }

                    if(!isExistingNumber) {
                        // Reject a number that is already known
                        if(totalNumberHashSet.contains(userEnteredValidNumber)) {
                            controller.showDialogUI(R.string.title_duplicate_number, R.string.error_duplicate_number, true);
                            return false;
                        }
                    }

                    // Recording each accepted number makes a later field that repeats it fail as a
                    // duplicate.
                    totalNumberHashSet.add(userEnteredValidNumber);
                }
            }
        }

        return true;
    }

    public static void saveEditedPhoneNumbers(InviteDriversController controller, List<EditText> initialEntries, List<GroupUserProfile> existingEntries) {
        Map<GroupUserProfile, Boolean> transformedEntries = new HashMap<>();

        // Field i pairs with existingEntries[i], so existingEntries must be at least as long as
        // initialEntries, or get throws IndexOutOfBoundsException.
        for(int i=0; i<initialEntries.size(); i++) {
            EditText entry = initialEntries.get(i);
            GroupUserProfile profile = existingEntries.get(i);
            String s = TextHelper.trimmedText(entry);

            if(!s.isEmpty()) {
                String userEnteredValidNumber = SMSUtils.formatInputToUSCanadianNumber(s);
                // We check for updation of phone number
                boolean updatePhoneNumber = (profile.hasPhoneNumber()
                        && profile.hasPhoneNumber() && !profile.phoneNumber().equalsIgnoreCase(userEnteredValidNumber));

                // Only members with no number, or whose number differs from the formatted entry,
                // are kept. Each becomes a new GroupUserProfile with the new number. It maps to
                // true when it replaces a previous number and to false when the member had none.
                if(!profile.hasPhoneNumber() || updatePhoneNumber) {
                    GroupUserProfile newUserProfile = new GroupUserProfile(profile.getProfileFields(),
                            profile.shortUserId());
                    newUserProfile.setPhoneNumber(userEnteredValidNumber);
                    transformedEntries.put(newUserProfile, profile.hasPhoneNumber());
                }
            }
        }

        // The controller is called even when the map is empty.
        controller.updateBackendWithData(transformedEntries);
    }
}
