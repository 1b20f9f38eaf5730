package com.talvario.drivewell.app;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.v2.GetStreaksResponse;
import com.talvario.sdk.OnNextObserver;
import com.talvario.sdk.types.Streak;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's streaks: per kind, the trips of the current and of the best streak.
 */
public class StreaksFragment extends DwRxFragment {

    public StreaksFragment() {
        mLayoutResId = R.layout.screen_list;
        mTitleResId = R.string.streaks_title;
    }

    @Override
    public void configureUI() {
        PassThroughManager.mManager.requestAppServerData(PassThroughManager.EndpointSpec.STREAKS,
                new OnNextObserver<GetStreaksResponse>() {
                    @Override
                    public void onNext(GetStreaksResponse response) {
                        List<String> rows = new ArrayList<>();
                        if (isAdded() && response.streaks != null) {
                            for (Streak streak : response.streaks) {
                                rows.add(getString(R.string.streaks_row, String.valueOf(streak.handle),
                                        streak.current != null ? streak.current.tripCount : 0,
                                        streak.best != null ? streak.best.tripCount : 0));
                            }
                            showRows(rows);
                        }
                    }
                });
    }
}
