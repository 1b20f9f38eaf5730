/*
 * Read-only row that shows the profile's groupId under a local-chapter header. setToProfile and
 * logChange do nothing. On the edit screen, the constructor blocks typing and shows a toast on
 * tap.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

public class LocalChapterProfileItem extends ProfileItem {

    public static final String TAG = "LocalChapterProfileItem";

    public LocalChapterProfileItem(final Fragment frag, int headerTitle, int addInfoText,
                                   boolean hasSeparator, String additionalInfo,
                                   ViewGroup mLayout, TextWatcher mTextWatcher, final DwApp activity) {
        super(frag, headerTitle, addInfoText, hasSeparator,additionalInfo, mLayout, mTextWatcher, activity);

        // This runs after super(), so it acts on the editText the base constructor left. When
        // isEditScreen is true, editText must already exist, or this line throws.
        if(isEditScreen) {
            editText.setKeyListener(null);
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.toast(TAG,
                            frag.getResources().getString(R.string.profile_cannot_edit),
                            Toast.LENGTH_SHORT);
                }
            });
        }
    }

    @Override
    public String getFromProfile(Profile profile){
        // Reads the same profile.groupId field that GroupIdProfileItem edits, but without trimming
        // it to maxLength.
        return (profile.groupId == null)
                ? null
                : profile.groupId;
    }

    @Override
    public void logChange(){
        // do nothing
    }

    /**
     * The chapter is never written from this row, so the profile's groupId is left as loaded.
     */
    @Override
    public void setToProfile(Profile profile){

        // Nothing for user to set on the local chapter.
    }


}
