package com.talvario.drivewell.app;

import android.widget.ListView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.groups.Group;
import com.talvario.drivewell.types.groups.MemberProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's family: its name, join code and members. A member opens their profile; the invite
 * button shares the join code. Without a family it offers to create or join one.
 */
public class FamilyManagementFragment extends DwRxFragment {

    public FamilyManagementFragment() {
        mLayoutResId = R.layout.screen_family;
        mTitleResId = R.string.family_management_title;
    }

    @Override
    public void configureUI() {
        mFragmentView.findViewById(R.id.screen_family_invite_button).setOnClickListener(v ->
                mActivity.showFragment("FamilyInviteNewMembersFragment"));
        synchFamily(groupManager -> {
            Group family = groupManager.getFamilyGroup();
            if (family == null) {
                mActivity.showFragment("FamilyDecisionFragment");
                return;
            }
            setTextView(R.id.screen_family_name, family.name);
            setTextView(R.id.screen_family_code, getString(R.string.family_join_code, family.joinCode));
            final List<MemberProfile> members = family.members != null ? family.members : new ArrayList<>();
            List<String> rows = new ArrayList<>();
            for (MemberProfile member : members) {
                rows.add(FamilyMemberProfileFragment.displayName(member));
            }
            showRows(rows);
            ((ListView) mFragmentView.findViewById(R.id.screen_list)).setOnItemClickListener((p, view, position, id) ->
                    mActivity.showFragment("FamilyMemberProfileFragment", FamilyFragment.getProfileBundle(members.get(position))));
        });
    }
}
