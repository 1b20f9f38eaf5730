package com.talvario.drivewell.app;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.v2.GetScoreHistoryResponse;
import com.talvario.sdk.OnNextObserver;
import com.talvario.sdk.types.DateScore;
import com.talvario.sdk.types.ScoreHistory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Score history: one row per score kind and date, newest data as the server sends it.
 */
public class TrendsFragment extends DwRxFragment {

    public TrendsFragment() {
        mLayoutResId = R.layout.screen_list;
        mTitleResId = R.string.trends_title;
    }

    @Override
    public void configureUI() {
        PassThroughManager.mManager.requestAppServerData(PassThroughManager.EndpointSpec.TRENDS,
                new OnNextObserver<GetScoreHistoryResponse>() {
                    @Override
                    public void onNext(GetScoreHistoryResponse response) {
                        if (!isAdded()) {
                            return;
                        }
                        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        List<String> rows = new ArrayList<>();
                        if (response.scores != null) {
                            for (ScoreHistory history : response.scores) {
                                if (history.data == null) {
                                    continue;
                                }
                                for (DateScore score : history.data) {
                                    rows.add(getString(R.string.trends_row, history.name,
                                            score.date != null ? format.format(score.date) : "", score.score));
                                }
                            }
                        }
                        showRows(rows);
                    }
                });
    }
}
