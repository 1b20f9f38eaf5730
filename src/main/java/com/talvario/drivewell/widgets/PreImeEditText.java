package com.talvario.drivewell.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.talvario.sdk.bus.BusProvider;

/**
 * An EditText that gives up focus when the back key closes the keyboard, and posts that key on the
 * bus for the screen that shows it.
 */
public class PreImeEditText extends AppCompatEditText {

    public PreImeEditText(Context context) {
        super(context);
    }

    public PreImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreImeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
            BusProvider.bus.post(event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
