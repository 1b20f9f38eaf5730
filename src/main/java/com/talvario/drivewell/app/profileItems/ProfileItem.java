/*
 * Each item draws a summary row for one profile field. When the item is editable, clicking the row
 * opens an edit screen that works on this same item. The constructor calls setup, which inflates
 * the row and a divider into the holder; set then fills the row through the subclass's
 * getFromProfile. On the edit screen, setEditText adds an EditText, which getValue, update and
 * validate read, so those calls need setEditText to have run first. update compares the field with
 * originalValue to set changed and valid, and subclasses write the field back through
 * setToProfile.
 */
package com.talvario.drivewell.app.profileItems;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

public abstract class ProfileItem implements Parcelable {

    /**
     * A string resource, shown both as the summary row's label and as the edit screen's header.
     */
    public int mHeaderResId;

    /**
     * Stays null until setEditText runs. getValue, setInputType, setMaxLength and
     * setDirectValueFromRestore all dereference it.
     */
    public EditText editText;
    /**
     * The summary-row value view, found in setup.
     */
    public TextView profileValue;

    /**
     * The value that the last set call read from the profile. update compares against it, and null
     * means the profile held no value.
     */
    public String originalValue;
    public boolean changed;
    public boolean valid;
    /**
     * These are the bounds validate uses: minLength is checked against the trimmed text and
     * maxLength against the raw text. The defaults are 0 and 50.
     */
    public int minLength;
    public int maxLength;
    public DwApp mActivity;
    public int hintResId;

    public TextView additionalInfoText;

    public View itemDivider;

    public boolean isEditable;
    /**
     * Becomes true once setEditText has built the edit field.
     */
    public Boolean isEditScreen;

    public abstract String getFromProfile(Profile profile);
    public abstract void logChange();
    public abstract void setToProfile(Profile profile);

    public ProfileItem(Fragment frag, int headerResId, int hintResId, boolean editable, String addInfo, ViewGroup holder, TextWatcher textWatcher, DwApp activity) {
        valid = false;
        changed = false;
        minLength = 0;
        maxLength = 50;
        isEditable = false;
        isEditScreen = false;
        mHeaderResId = headerResId;
        isEditable = editable;
        mActivity = activity;
        this.hintResId = hintResId;
        // setup runs inside this constructor, so the field initializers of a subclass have not yet
        // run when it does.
        setup(frag, headerResId, hintResId, editable, addInfo, holder, textWatcher);
    }

    public int getHeaderResourceId() {
        return mHeaderResId;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public String getValue() {
        return editText.getText().toString();
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Calls the subclass hook only when the last update found a difference from originalValue.
     */
    public void logChangeIfNecessary() {
        if (changed) {
            logChange();
        }
    }

    public void removeItemDivider() {
        if (itemDivider != null) {
            itemDivider.setVisibility(View.GONE);
        }
    }

    public void set(Profile profile) {
        // Resets changed so that a fresh load never counts as an edit by the user.
        changed = false;
        originalValue = getFromProfile(profile);
        // A null profile value leaves both views showing whatever they already had.
        if (originalValue != null) {
            // The editor gets this same item (setup puts it in the Bundle), so the row shows the
            // value too, also once the editor has given the item an edit field.
            if(editText != null) {
                editText.setText(originalValue);
            }
            profileValue.setText(originalValue);
        }
    }

    public ProfileItem setAdditionalMessage(String msg) {
        // A null, empty or all-space message hides the info view rather than showing a blank line.
        if (msg != null && msg.trim().length() > 0) {
            additionalInfoText.setText(msg);
            additionalInfoText.setVisibility(View.VISIBLE);
        } else {
            additionalInfoText.setVisibility(View.GONE);
        }
        return this;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setDirectValueFromRestore(String value) {
        editText.setText(value);
    }

    public void setEditText(ViewGroup profileRow, TextWatcher textWatcher, final Fragment frag, String addInfo) {
        isEditScreen = true;
        // The frame is inflated with attachToRoot false and then added by hand, so it gets
        // profileRow's layout params but is attached only once.
        final View editFrame = frag.getActivity().getLayoutInflater().inflate(R.layout.fragment_profile_row, profileRow, false);
        profileRow.addView(editFrame);
        editText = (EditText) editFrame.findViewById(R.id.profileRowEditText);
        // Caps typing at the current maxLength. Subclasses that change maxLength later call
        // setMaxLength to replace this filter.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        ViewGroup profile_row = (ViewGroup) editFrame.findViewById(R.id.profile_row);
        TextView fieldHeader = (TextView) editFrame.findViewById(R.id.profileRowHeader);
        fieldHeader.setText(getHeaderResourceId());

        // Keeps the current typeface and only adds bold to it.
        fieldHeader.setTypeface(fieldHeader.getTypeface(), Typeface.BOLD);
        additionalInfoText = (TextView)editFrame.findViewById(R.id.profileAddInfo);
        if (addInfo != null) {
            additionalInfoText.setText(addInfo);
        } else {
            additionalInfoText.setVisibility(View.GONE);
        }

        // TYPE_NULL keeps the keyboard from editing the field of a read-only item.
        if (!isEditable) {
            editText.setInputType(InputType.TYPE_NULL);

        }
        // Zero means the caller gave no hint resource.
        if (hintResId != 0) {
            editText.setHint(hintResId);
        }
        if (textWatcher != null) {
            editText.addTextChangedListener(textWatcher);
        }

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The listener can fire after the fragment has been detached, and in that case it
                // does nothing.
                if (!frag.isAdded()) {
                    return;
                }
                if (!hasFocus) {
                    //remove white space at the beginning and the end of the words
                    String str = editText.getText().toString();
                    // The text is set only when trimming changes it, so text watchers are not
                    // fired for a value that stays the same.
                    if (!str.equals(str.trim())) {
                        editText.setText(str.trim());
                    }
                }
            }
        });

        // Tapping anywhere on the row moves focus into the field.
        profile_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.requestFocus();
            }
        });
    }

    public ProfileItem setInputType(int inputType) {
        editText.setInputType(inputType);
        return this;
    }

    public ProfileItem setMaxLength (int maxLength) {
        this.maxLength = maxLength;
        // Replaces every filter on the field, including any other filter a subclass had set.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        return this;
    }

    public void setOriginalValue(String value) {
        originalValue = value;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setup(Fragment frag, int headerResId, int hintResId, boolean editable, String addInfo, ViewGroup holder, TextWatcher textWatcher) {
        LayoutInflater inflater = frag.getActivity().getLayoutInflater();
        View profileFrame = inflater.inflate(R.layout.fragment_profile_item, holder, false);
        holder.addView(profileFrame);
        TextView fieldHeader = (TextView) profileFrame.findViewById(R.id.profile_field);
        fieldHeader.setText(headerResId);
        profileValue = (TextView) profileFrame.findViewById(R.id.profile_value);
        // The divider is a separate child of holder, so removeItemDivider can hide it without
        // touching the row.
        itemDivider = inflater.inflate(R.layout.item_divider_with_margin, holder, false);
        holder.addView(itemDivider);
        ImageView next = (ImageView) profileFrame.findViewById(R.id.profile_next);
        View profile_item = profileFrame.findViewById(R.id.profile_item);
        // Read-only items hide the arrow and get no click handler.
        if (!editable) {
            next.setVisibility(View.GONE);
        } else {
            // The Bundle is built once here and reused for every click.
            final Bundle args = new Bundle();
            args.putParcelable("EDIT_PROFILE_ITEM_SELECTED", this);
            profile_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.showFragment("EditProfileFragment", args);
                }
            });
        }
    }

    public void update() {
        // getValue reads the edit field, so update needs setEditText to have run first.
        String updatedValue = getValue();
        if (updatedValue == null) {
            setValid(false);
        } else {
            setValid(validate(updatedValue));

            boolean firstTime = originalValue == null;
            boolean emptyString = updatedValue.length() == 0;
            if (firstTime && emptyString) {
                // we are just beginning, so don't show "Saved" when the user clicks into the UI and out of it again.
                changed = false;
            } else {
                // equals compares the untrimmed text. For example, originalValue "Ann" and a field
                // holding "Ann " give changed true.
                changed = !updatedValue.equals(originalValue);
            }
        }
    }

    public boolean validate(String updatedValue) {
        boolean isvalid;
        // Example with minLength 1 and maxLength 50: "   " trims to length 0 and fails, a
        // 51-character string fails, and "A" passes.
        if (updatedValue.trim().length() < minLength || updatedValue.length() > maxLength) {
            isvalid = false;
        } else {
            isvalid = true;
        }
        // The result is stored as well as returned, so isValid reports the last check.
        setValid(isvalid);
        return isvalid;
    }

    // region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * No fields are written to the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
    //endregion
}
