/*
 * Runs the dashboard streaks card. On each resume, accounts for which isTwScoringUser is false
 * request streak data from PassThroughManager; the other accounts go straight to onStreaksResponse
 * with null, which hides the card. A usable response shows the card, keeps at most the first three
 * configured streak names, filters and orders the returned streaks by them, and binds them to a
 * vertical list with one divider. The click action, and which view receives it, depends on whether
 * any shown streak has a best run with trips and on resource flags.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.StreaksRecyclerAdapter;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.types.v2.GetStreaksResponse;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Streak;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class StreaksCardManager extends DashboardCardManager {
    public static String TAG = StreaksCardManager.class.getSimpleName();
    /**
     * Found in createView and left hidden until onStreaksResponse decides whether it is the click
     * target.
     */
    public TextView mNavigateIcon;

    public StreaksCardManager() {
        super(R.layout.streaks_layout);
    }

    /**
     * Only onNext acts; an error is ignored, so the card keeps whatever it showed before.
     */
    private Observer<GetStreaksResponse> getStreaksResponseHandler() {
        return new Observer<GetStreaksResponse>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(GetStreaksResponse getStreaksResponse) {
                onStreaksResponse(getStreaksResponse);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {

            }
        };
    }

    @Override
    public View createView() {
        super.createView();

        mNavigateIcon = mCardView.findViewById(R.id.navigate_arrow);
        mNavigateIcon.setVisibility(View.GONE);
        TextView tv = mCardView.findViewById(R.id.card_title);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        return mCardView;
    }

    public boolean isTwScoringUser() {
        return mModel.getAccountManager().isTwScoring();
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();

        if (!isTwScoringUser()) {
            PassThroughManager.mManager.requestAppServerData(PassThroughManager.EndpointSpec.STREAKS,
                getStreaksResponseHandler());
        } else {
           // Going through onStreaksResponse with null keeps one path for hiding the card.
           onStreaksResponse(null);
        }
    }

    public void onStreaksResponse(GetStreaksResponse streaksResponse) {
        // isTwScoringUser is checked again here, so a response that arrives for such an account
        // still hides the card.
        if (streaksResponse == null || streaksResponse.streaks == null
                || streaksResponse.streaks.size() <= 0 || isTwScoringUser()) {
            CLog.v(TAG, "No streaks");
            mCardView.setVisibility(View.GONE);
            return;
        }
        mCardView.setVisibility(View.VISIBLE);
        ArrayList<Streak> streaks = (ArrayList<Streak>) streaksResponse.streaks;
        final View transparentTouchView = mCardView.findViewById(R.id.transparent_overlay);
        final List<String> configuredStreaksList = ConfigUtils.getConfiguredStreaks(mActivity);
        // For example, configured names [a, b, c, d] are cut to [a, b, c]; two names stay
        // unchanged.
        final List<String> configuredStreaks = configuredStreaksList.size()>3 ? configuredStreaksList.subList(0,3) : configuredStreaksList;
        final ArrayList<Streak> streaksToDisplay = Utils.filterAndOrderStreaks(configuredStreaks, streaksResponse.streaks);

        boolean hasBestStreak = false;
        // A single shown streak whose best run has at least one trip is enough to enable opening
        // the streaks page.
        for (Streak streak : streaksToDisplay) {
            if (streak.best != null && streak.best.tripCount > 0) {
                hasBestStreak = true;
                break;
            }
        }
        RecyclerView rv = mCardView.findViewById(R.id.streaks_list);

        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(mActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        rv.setLayoutManager(layoutManager);
        rv.setNestedScrollingEnabled(false);
        // The lambdas below need a final copy of the flag.
        final boolean finalHasBestStreak = hasBestStreak;
        DividerItemDecoration divider = new DividerItemDecoration(rv.getContext(),
                layoutManager.getOrientation());

        Drawable dividerDrawable = ContextCompat.getDrawable(mActivity.getApplicationContext(),
                R.drawable.horizontal_divider);
        // A missing divider drawable stops card setup with an exception rather than adding a
        // divider without an image.
        if (dividerDrawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        divider.setDrawable(dividerDrawable);
        // This method runs on every resume, and the check keeps dividers from piling up on the
        // same RecyclerView.
        if (rv.getItemDecorationCount() == 0) {
            rv.addItemDecoration(divider);
        }
        rv.setAdapter(new StreaksRecyclerAdapter(streaksToDisplay, mActivity.getApplicationContext(),
                !mActivity.getResources().getBoolean(R.bool.showDetailedStreaksOnDashboard),
                mActivity.isMilesPreferred()));
        // without any best streak, show a toast instead of opening the streaks page
        View.OnClickListener clickListener = (!finalHasBestStreak) ?
                (v -> mActivity.toast(TAG, mDashboard.getString(R.string.dash_no_streaks), Toast.LENGTH_SHORT)) :
                (v -> mActivity.showFragment("StreaksFragment"));

        // The arrow gets the listener only when its flag is on and either no best streak exists
        // (toast case) or isEnableOpenStreaks is true. For example, with the flag on, a best
        // streak present and isEnableOpenStreaks false, the overlay gets a listener that still
        // opens StreaksFragment.
        if (mActivity.getResources().getBoolean(R.bool.isDashStreaksCardNavIconEnabled) &&
                (!finalHasBestStreak || mActivity.getResources().getBoolean(R.bool.isEnableOpenStreaks))) {
            mNavigateIcon.setVisibility(View.VISIBLE);
            mNavigateIcon.setOnClickListener(clickListener);
        } else {
            transparentTouchView.setOnClickListener(clickListener);
        }
    }
}
