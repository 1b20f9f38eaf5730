package com.talvario.drivewell.app.profileItems;

import android.app.DatePickerDialog;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Birthday row. The date chosen in the picker is kept in mBirthday as a local date, and
 * setToProfile writes it into the profile as the same day in UTC, or null.
 */
public class BirthdayProfileItem extends ProfileItem {

    public Date mBirthday;
    public Fragment frag;

    public BirthdayProfileItem(final Fragment frag,
                               int headerTitle, int addInfoText,
                               boolean hasSeparator, String additionalInfo,
                               ViewGroup mLayout, TextWatcher mTextWatcher, DwApp activity) {
        super(frag, headerTitle, addInfoText, hasSeparator, additionalInfo, mLayout, mTextWatcher, activity);
        this.frag = frag;
    }

    /**
     * The picker opens on the current birthday, or on today when none has been loaded or picked
     * yet.
     */
    private void showDatePicker() {
        Calendar c = Calendar.getInstance();
        if (mBirthday != null) {
            c.setTime(mBirthday);
        }
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener datePickerListener
                = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int dom) {
                Calendar cal = Calendar.getInstance();
                // The calendar starts at the current time and only year, month and day are
                // replaced, so the time of day is kept. The month is zero-based, as the picker
                // delivers it.
                cal.set(y, m, dom);
                SimpleDateFormat sdf =
                        new SimpleDateFormat("yyyy-MM-dd");
                mBirthday = cal.getTime();
                editText.setText(sdf.format(mBirthday));
            }
        };
        DatePickerDialog dp = new DatePickerDialog(frag.getActivity(),
                datePickerListener, y, m, d);
        // Dates after the current moment cannot be picked.
        dp.getDatePicker().setMaxDate(System.currentTimeMillis());
        dp.show();
    }

    @Override
    public String getFromProfile(Profile profile) {
        if (profile.birthDate == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(profile.birthDate);
        // This shifts the stored instant back by the local zone plus DST offset, rounded to whole
        // minutes. At UTC+2 the offset is 7,200,000 ms, diffMs is -120 and mDiffMs is 7,200,000,
        // so the date moves two hours earlier. The shifted date also lands in mBirthday, which
        // setToProfile shifts back.
        int oriGMTOffest = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        long diffMs = -oriGMTOffest / (60 * 1000);
        Date mBirthDate = calendar.getTime();
        final long mDiffMs = -diffMs * 60 * 1000;
        mBirthday = new Date(mBirthDate.getTime() - mDiffMs);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(mBirthday);
    }

    @Override
    public void setEditText(ViewGroup mLayout, TextWatcher mTextWatcher, Fragment frag, String additionalInfo) {
        super.setEditText(mLayout, mTextWatcher, frag, additionalInfo);

        // Refreshed here because showDatePicker builds the dialog on this fragment's activity.
        this.frag = frag;
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show birthday dialog
                showDatePicker();
            }
        });
    }

    @Override
    public void setToProfile(Profile profile) {
        profile.birthDate = mBirthday == null ? null
                : new Date(mBirthday.getTime() + TimeZone.getDefault().getOffset(mBirthday.getTime()));
    }

    @Override
    public void logChange(){
    }
}
