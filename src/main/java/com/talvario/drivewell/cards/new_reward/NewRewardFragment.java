package com.talvario.drivewell.cards.new_reward;

import com.talvario.drivewell.app.RewardsFragment;

/**
 * The rewards screen of this app: balance, reward brands and claiming, as in RewardsFragment.
 */
public class NewRewardFragment extends RewardsFragment {
    public static final String TAG = "NewRewardFragment";

    public NewRewardFragment() {
        super();
    }
}
