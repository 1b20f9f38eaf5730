package com.talvario.drivewell.app;

import com.talvario.drivewell.R;
import com.talvario.drivewell.managers.PremiumScoreHelper;
import com.talvario.drivewell.managers.PremiumScoreSubscriber;
import com.talvario.sdk.util.Sp;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The user's current score details, refreshed from the score API and listed field by field.
 */
public class PersonalInsightsFragment extends DwRxFragment implements PremiumScoreSubscriber {

    public PersonalInsightsFragment() {
        mLayoutResId = R.layout.screen_list;
        mTitleResId = R.string.personal_insights_title;
    }

    /**
     * Shows the stored score; the score API is polled only when PremiumScoreHelper says it is due,
     * and a new score comes back through onScoreUpdated.
     */
    @Override
    public void configureUI() {
        PremiumScoreHelper helper = PremiumScoreHelper.getInstance();
        helper.subscribeToScoreUpdates(this);
        onScoreUpdated();
        backgroundResult(() -> {
            if (helper.shouldPollApi(mActivity.getApplicationContext(), mActivity.mProfile)) {
                helper.pollScoreApi(mActivity.getApplicationContext(), mActivity.mProfile);
            }
            return true;
        }, polled -> { }, t -> errorAcknowledgeDialog(t, R.string.network_error_body));
    }

    @Override
    public void onScoreUpdated() {
        backgroundResult(() -> Sp.get().getString(PremiumScoreHelper.PREMIUM_SCORE, "{}"), this::showScore,
                t -> errorAcknowledgeDialog(t, R.string.network_error_body));
    }

    public void showScore(String json) throws Exception {
        List<String> rows = new ArrayList<>();
        JSONObject score = new JSONObject(json);
        for (Iterator<String> keys = score.keys(); keys.hasNext(); ) {
            String key = keys.next();
            rows.add(key + ": " + score.get(key));
        }
        showRows(rows);
    }
}
