package app.invite;

import android.text.Editable;
import android.text.TextWatcher;

import com.talvario.drivewell.util.SMSUtils;

import io.reactivex.subjects.PublishSubject;

/**
 * Publishes whether the edited text is a valid US/Canadian number after each change, so the
 * invite screen re-validates its fields when the validity flips.
 */
public class smsNumberWatcher implements TextWatcher {
    public final PublishSubject<Boolean> mSubject;

    public smsNumberWatcher(PublishSubject<Boolean> subject) {
        mSubject = subject;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        mSubject.onNext(SMSUtils.isValidUSCanadianNumber(s.toString().trim()));
    }
}
