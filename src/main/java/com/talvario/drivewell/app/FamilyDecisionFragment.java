/*
 * Lets the user create or join a family group. Each button first syncs family state through
 * synchFamily. If a family already exists, it shows an error dialog and disables both buttons.
 * Otherwise create runs createAFamily in the background and opens FamilyManagementFragment on
 * success, while join opens FamilyJoinByCodeFragment. A config flag can hide both buttons.
 */
package com.talvario.drivewell.app;

import android.view.View;
import android.widget.Button;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.groups.Group;
import com.talvario.drivewell.util.ConfigUtils;

public class FamilyDecisionFragment extends DwRxFragment {
    public static final String TAG = "FamilyDecisionFragment";

    public static FamilyDecisionFragment newInstance() {
        return new FamilyDecisionFragment();
    }

    public FamilyDecisionFragment() {
        // Layout and title resources are set in the constructor, before any lifecycle callback.
        mLayoutResId = R.layout.fragment_family_decision;
        mTitleResId = R.string.family_decision_fragment_title;
    }

    @Override
    public void configureUI() {

        Button joinFamilyButton = mFragmentView.findViewById(R.id.but_join_group);
        Button createFamilyButton = mFragmentView.findViewById(R.id.but_create_family);
        // The family check runs inside synchFamily, so it sees the group manager's state after the
        // sync rather than before the click.
        createFamilyButton.setOnClickListener(v -> synchFamily(groupManager -> {
            Group family = groupManager.getFamilyGroup();
            if (family != null) {
                acknowledgeDialog(R.string.family_generic_error_dialog_title,
                        R.string.family_create_join_multiple_group_error);
                createFamilyButton.setEnabled(false);
                joinFamilyButton.setEnabled(false);
            } else {
                // The work runs through backgroundResult. Success opens the management screen, and
                // an error shows a dialog with the cannot-create message.
                backgroundResult(() -> groupManager.createAFamily(),
                        group -> mActivity.showFragment("FamilyManagementFragment"),
                        t -> errorAcknowledgeDialog(t, R.string.family_error_cannot_create_family));
            }
        }));
        joinFamilyButton.setOnClickListener(v -> synchFamily(groupManager -> {
            Group family = groupManager.getFamilyGroup();
            if (family != null) {
                acknowledgeDialog(R.string.family_generic_error_dialog_title,
                        R.string.family_create_join_multiple_group_error);
                createFamilyButton.setEnabled(false);
                joinFamilyButton.setEnabled(false);
            } else {
                mActivity.showFragment("FamilyJoinByCodeFragment");
            }
        }));

        // Listeners are wired first; hiding only changes visibility.
        if (shouldDisableFamilySharingOptions()) {
            createFamilyButton.setVisibility(View.GONE);
            joinFamilyButton.setVisibility(View.GONE);
        }
    }

    public boolean shouldDisableFamilySharingOptions() {

        // Reads the remote config key, with the boolean resource as its fallback.
        Boolean disableFamilySharingOptions = ConfigUtils.isConfigEnabled(mActivity,
                mActivity.getResources().getString(R.string.mobile_config_should_disable_family_sharing_options), R.bool.disableFamilySharingOptions);

        return disableFamilySharingOptions;
    }
}
