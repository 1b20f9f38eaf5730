package com.talvario.drivewell.app;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.groups.MemberProfile;

/**
 * Profile of one family member (from the profile link in the arguments, or the user).
 */
public class FamilyMemberProfileFragment extends FamilyFragment {

    public FamilyMemberProfileFragment() {
        mLayoutResId = R.layout.screen_family_member;
        mTitleResId = R.string.family_member_title;
    }

    public static String displayName(MemberProfile member) {
        String name = ((member.firstName != null ? member.firstName : "") + " "
                + (member.lastName != null ? member.lastName : "")).trim();
        return name.isEmpty() && member.email != null ? member.email : name;
    }

    @Override
    public void onMemberProfileRetrieved(MemberProfile memberProfile) {
        super.onMemberProfileRetrieved(memberProfile);
        if (!isAdded()) {
            return;
        }
        setTextView(R.id.screen_member_name, displayName(memberProfile));
        setTextView(R.id.screen_member_email, memberProfile.email);
        setTextView(R.id.screen_member_mobile, memberProfile.mobile);
        setTextView(R.id.screen_member_drives, getString(R.string.family_member_drives,
                memberProfile.drives != null ? memberProfile.drives.size() : 0));
    }
}
