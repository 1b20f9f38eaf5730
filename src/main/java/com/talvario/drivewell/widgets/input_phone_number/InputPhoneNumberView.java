package com.talvario.drivewell.widgets.input_phone_number;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * International phone number input: a country selector showing the calling code, and the
 * national number.
 */
public class InputPhoneNumberView extends LinearLayout {
    public static final int MIN_DIGITS = 6;
    public static final int MAX_DIGITS = 15;

    /**
     * Told when the user taps the country selector.
     */
    public interface InputPhoneNumberListener {
        void selectCountryClicked();
    }

    public TextView mCountryView;
    public EditText mNumberView;
    public Country mCountry;
    public boolean mShowIso = true;
    public boolean mDropDown = true;
    public InputPhoneNumberListener mListener;

    public InputPhoneNumberView(Context context) {
        super(context);
        init();
    }

    public InputPhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputPhoneNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mCountryView = new TextView(getContext());
        mCountryView.setPadding(0, 0, 16, 0);
        mCountryView.setOnClickListener(v -> {
            if (mDropDown && mListener != null) {
                mListener.selectCountryClicked();
            }
        });
        addView(mCountryView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mNumberView = new EditText(getContext());
        mNumberView.setInputType(InputType.TYPE_CLASS_PHONE);
        mNumberView.setSingleLine(true);
        addView(mNumberView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    private void updateCountryView() {
        if (mCountry == null) {
            mCountryView.setText("");
            return;
        }
        String text = mCountry.flag() + " " + (mShowIso ? mCountry.iso + " " : "") + "+" + mCountry.callingCode
                + (mDropDown ? " \u25BE" : "");
        mCountryView.setText(text);
    }

    public void setListener(InputPhoneNumberListener listener) {
        mListener = listener;
    }

    public void setCountry(String iso) {
        Country country = Country.fromIso(iso);
        if (country != null) {
            setCountry(country);
        }
    }

    public void setCountry(Country country) {
        mCountry = country;
        updateCountryView();
    }

    public Country getCountry() {
        return mCountry;
    }

    public void showCountryIso(boolean show) {
        mShowIso = show;
        updateCountryView();
    }

    public void showCountryCodeDropDown(boolean show) {
        mDropDown = show;
        mCountryView.setClickable(show);
        updateCountryView();
    }

    public EditText getPhoneNumberEditText() {
        return mNumberView;
    }

    public static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    /**
     * Calling code followed by the national number, digits only (e.g. 14155550100).
     */
    public String getPhoneNumberWithoutPlus() {
        String national = digits(mNumberView.getText().toString());
        return mCountry == null ? national : mCountry.callingCode + national;
    }

    /**
     * Splits a stored number (calling code and national number, with or without '+') on the
     * selected country's code when it starts with it.
     */
    public void setPhoneNumber(String number) {
        String all = digits(number);
        if (mCountry != null) {
            String code = String.valueOf(mCountry.callingCode);
            if (all.startsWith(code) && all.length() > code.length() + MIN_DIGITS - 1) {
                all = all.substring(code.length());
            }
        }
        mNumberView.setText(all);
        mNumberView.setSelection(all.length());
    }

    /**
     * A country is chosen and the whole number has a plausible length.
     */
    public boolean simpleValidate() {
        int national = digits(mNumberView.getText().toString()).length();
        int total = getPhoneNumberWithoutPlus().length();
        return mCountry != null && national >= MIN_DIGITS && total <= MAX_DIGITS;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mNumberView.setEnabled(enabled);
        mCountryView.setEnabled(enabled);
        mCountryView.setVisibility(View.VISIBLE);
    }
}
