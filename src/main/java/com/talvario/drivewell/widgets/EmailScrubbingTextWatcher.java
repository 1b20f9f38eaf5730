package com.talvario.drivewell.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Removes whitespace typed or pasted into an email field.
 */
public class EmailScrubbingTextWatcher implements TextWatcher {
    public final EditText mEditText;

    public EmailScrubbingTextWatcher(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        String scrubbed = text.replaceAll("\\s", "");
        if (!scrubbed.equals(text)) {
            int selection = Math.max(0, Math.min(scrubbed.length(), mEditText.getSelectionStart() - (text.length() - scrubbed.length())));
            mEditText.setText(scrubbed);
            mEditText.setSelection(selection);
        }
    }
}
