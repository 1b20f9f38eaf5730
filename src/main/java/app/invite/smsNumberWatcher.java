package app.invite;

import android.text.Editable;
import android.text.TextWatcher;

import io.reactivex.subjects.PublishSubject;

/**
 * Publishes the edited text after each change, so the invite screen re-validates its number fields.
 */
public class smsNumberWatcher implements TextWatcher {
    public final PublishSubject<String> mSubject;

    public smsNumberWatcher(PublishSubject<String> subject) {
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
        mSubject.onNext(s.toString().trim());
    }
}
