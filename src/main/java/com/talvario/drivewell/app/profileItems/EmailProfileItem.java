/*
 * Edit row for the profile's e-mail address. setEditText decides whether the address is required,
 * then configures length, input type and the help message. validate and setToProfile both use that
 * decision: an empty field is accepted and clears the stored address only when e-mail is optional,
 * and otherwise only a valid address is stored.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.types.LoginIdentifier;
import com.talvario.drivewell.widgets.EmailScrubbingTextWatcher;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.util.EmailUtils;

public class EmailProfileItem extends ProfileItem {

    public static final String TAG = "EmailProfileItem";

    public Fragment frag;
    /**
     * Starts as true and is recomputed only in setEditText. A row whose edit field was never set
     * up therefore treats e-mail as required.
     */
    public boolean isEmailRequired = true;

    public EmailProfileItem(final Fragment frag, int headerTitle, int addInfoText,
                            boolean hasSeparator, String additionalInfo,
                            ViewGroup mLayout, TextWatcher mTextWatcher, DwApp activity) {
        super(frag, headerTitle, addInfoText, hasSeparator, additionalInfo, mLayout, mTextWatcher, activity);
        this.frag = frag;
    }

    /**
     * Checks are made in a fixed order, and the first match decides. Anonymous registration gives
     * false. Then the SMS-login flag gives true. Then an identifier type of -1 gives true. Then an
     * SMS identifier gives false. Anything else gives true.
     */
    private boolean requireEmail() {
        if (frag.getResources().getBoolean(R.bool.isAnonymousRegistrationEnabled)) {
            CLog.d(TAG, "Email not required because anonymous registration is enabled");
            return false;
        }

        if (frag.getResources().getBoolean(R.bool.emailIsRequiredWithSMSlogin)) {
            return true;
        }

        int edLoginIdentifier = frag.getResources().getInteger(R.integer.loginIdentifierType);
        // A configured value of -1 skips the identifier lookup and makes the address required.
        if (edLoginIdentifier == -1) {
            return true;
        }
        if (LoginIdentifier.identifierFrom(edLoginIdentifier) == LoginIdentifier.SMS) {
            CLog.d(TAG, "Email not required because the login identifier type is SMS");
            return false;
        }

        CLog.d(TAG, "Email field required");
        return true;
    }

    @Override
    public String getFromProfile(Profile profile) {
        return profile.email;
    }

    @Override
    public void setToProfile(Profile profile) {
        String value = getValue();
        // When the field is empty but required, this branch still runs. The empty value must then
        // pass isValidEmail or the stored address is kept.
        if (!value.isEmpty() || isEmailRequired) {
            // Only a valid e-mail address replaces the current one
            if (EmailUtils.isValidEmail(value)) {
                profile.email = value;
                CLog.d(TAG, "User has updated their e-mail address");
            }

        } else {
            // If e-mail optional, the field is empty - allow user to clear out the
            // existing e-mail address if there is one. Log it, and wipe out the e-mail address.
            if (profile.email != null) {
                CLog.i(TAG, null, "User has disassociated e-mail from their account", null);
            }

            profile.email = null;
        }
    }

    @Override
    public boolean validate(String value) {
        // With isEmailRequired false, an empty value passes on the first clause. Any other value
        // must pass EmailUtils.isValidEmail, so validate accepts exactly what setToProfile would
        // store or clear.
        boolean valid = (!isEmailRequired && value.isEmpty()) || EmailUtils.isValidEmail(value);
        setValid(valid);
        return valid;
    }

    @Override
    public void logChange() {
    }

    @Override
    public void setEditText(ViewGroup mLayout, TextWatcher mTextWatcher, Fragment frag, String additionalInfo) {
        super.setEditText(mLayout, mTextWatcher, frag, additionalInfo);

        // The limit comes from resources, and it is stored before setMaxLength below applies it to
        // the field.
        maxLength = frag.getResources().getInteger(R.integer.emailMaxLength);

        // This must run before validate or setToProfile are used, because both branch on the flag.
        this.isEmailRequired = requireEmail();

        editText.addTextChangedListener(new EmailScrubbingTextWatcher(editText));
        setMaxLength(maxLength);
        // The two integer resources are OR-ed as bit flags into a single input type.
        setInputType(frag.getResources().getInteger(R.integer.profileTextInputType) |
				frag.getResources().getInteger(R.integer.profileEmailAddressInputType));

        setAdditionalMessage(
                frag.getResources().getString(R.string.profile_edit_email_additional_info)
        );
    }
}
