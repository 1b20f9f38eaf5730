package com.talvario.drivewell.cards.new_reward;

import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.app.RewardsFragment;
import com.talvario.drivewell.cards.DashboardCardManager;
import com.talvario.drivewell.types.v2.GetRewardsBalanceV2Response;
import com.talvario.sdk.CLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Dashboard card with the reward balance; a tap opens the rewards screen.
 */
public class NewRewardsCardManager extends DashboardCardManager {
    public static final String TAG = "NewRewardsCardManager";
    public static final String BALANCE_PATH = "/mobile/v3/get_rewards_balance_v2";

    public TextView mBalanceView;
    public Disposable mRequest;

    public NewRewardsCardManager() {
        super(R.layout.widget_reward_card);
    }

    @Override
    public View createView() {
        super.createView();
        mBalanceView = mCardView.findViewById(R.id.widget_reward_card_balance);
        mCardView.setOnClickListener(v -> mActivity.showFragment("RewardsFragment"));
        return mCardView;
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        PassThroughManager.mManager.registerEndpoint(
                new PassThroughManager.EndpointConfiguration(BALANCE_PATH, GetRewardsBalanceV2Response.class));
        PassThroughManager.mManager.requestAppServerData(GetRewardsBalanceV2Response.class, new Observer<GetRewardsBalanceV2Response>() {
            @Override
            public void onSubscribe(Disposable d) {
                mRequest = d;
            }

            @Override
            public void onNext(GetRewardsBalanceV2Response response) {
                if (mActivity != null && mBalanceView != null) {
                    mBalanceView.setText(RewardsFragment.getRewardBalance(response.balance, mActivity));
                }
            }

            @Override
            public void onError(Throwable e) {
                CLog.e(TAG, "reward balance failed", e);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void onDashboardPaused() {
        super.onDashboardPaused();
        if (mRequest != null) {
            mRequest.dispose();
            mRequest = null;
        }
    }
}
