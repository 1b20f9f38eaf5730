/*
 * Lists eligible driving plans and lets the user pick one, either as a first plan or as a
 * replacement for the current one. onActivityCreated creates the DrivingPlanManager. It then shows
 * the plan list cached in shared preferences if that cache was written today; otherwise it fetches
 * from the manager, keeps eligible plans, sorts them by ascending distance budget, caches them as
 * JSON with a timestamp and shows them on the main thread. A row tap goes to selectMonthlyPlan
 * when the fragment has no arguments, and to updateMonthlyPlan when it carries the current
 * UserDrivingPlan. On success, either path stores its result in preferences and, while the
 * fragment is still added, shows a toast and goes back.
 */
package com.talvario.drivewell.cards;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.SelectDrivingPlanAdapter;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.drivingPlans.DrivingPlanManager;
import com.talvario.drivewell.types.drivingPlans.DrivingPlan;
import com.talvario.drivewell.types.drivingPlans.UserDrivingPlan;
import com.talvario.sdk.CLog;
import com.talvario.sdk.util.Sp;
import com.google.gson.Gson;

import io.reactivex.MaybeObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * This fragment displays all the available driving plans and lets the user select
 * which plan to participate in
 */
public class SelectDrivingPlanFragment extends DwFragment implements SelectDrivingPlanAdapter.OnDrivingPlanSelectedListener {

    public static final String TAG = SelectDrivingPlanFragment.class.getSimpleName();

    /**
     * The old and new plan numbers are written under these keys after a successful update.
     */
    public static final String OLD_PLAN_KEY = "com.drivewellmileagetrial.drivingapp.app.OLD_PLAN_KEY";
    public static final String NEW_PLAN_KEY = "com.drivewellmileagetrial.drivingapp.app.NEW_PLAN_KEY";

    /**
     * Used both as the preferences flag set after a first selection and as the argument key that
     * holds the current UserDrivingPlan.
     */
    public static final String DRIVING_PAN_EXIST_KEY = "com.drivewellmileagetrial.drivingapp.app.DRIVING_PAN_EXIST_KEY";
    public static final String DRIVING_PLAN_CACHE_KEY = "com.drivewellmileagetrial.drivingapp.app.DRIVING_PLAN_CACHE_KEY";

    public DrivingPlanManager mManager;

    /**
     * Replaced on every showResults; onDrivingPlanSelected reads the tapped plan from it.
     */
    public SelectDrivingPlanAdapter mAdapter;
    public Gson gson = new Gson();

    /**
     * A failed fetch is only logged, so no list is shown; a successful fetch always delivers a
     * list, which may be empty.
     */
    public MaybeObserver<List<DrivingPlan>> plansObserver = new MaybeObserver<List<DrivingPlan>>() {
        @Override
        public void onError(Throwable e) {
            CLog.e(TAG, e.getMessage());
        }

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onSuccess(List<DrivingPlan> list) {
            showResults(list);
        }

        @Override
        public void onComplete() {

        }
    };

    public SingleObserver<UserDrivingPlan> userDrivingPlanSingleObserver = new SingleObserver<UserDrivingPlan>() {
        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onSuccess(UserDrivingPlan udp) {
            // The flag is written before the isAdded check, so it is recorded even when the
            // fragment has already been detached.
            Sp.get().edit().putBoolean(DRIVING_PAN_EXIST_KEY, true).apply();

            if(isAdded()) {
                Toast.makeText(mActivity, R.string.driving_plan_selected, Toast.LENGTH_LONG).show();
                mActivity.onBackPressed();
            }
        }

        @Override
        public void onError(Throwable e) {
            CLog.e(TAG, e.getMessage());
            if(isAdded()) {
                Toast.makeText(getContext(), R.string.error_selecting_driving_plan, Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * Serialized with Gson under DRIVING_PLAN_CACHE_KEY; date marks the fetch time that
     * onActivityCreated checks against today.
     */
    private static class DrivingPlansCache {
        public List<DrivingPlan> plans;
        public Date date;

        public DrivingPlansCache(List<DrivingPlan> plans, Date date) {
            this.plans = plans;
            this.date = date;
        }
    }

    /**
     * Sets no arguments, so a tap on a plan selects a first plan.
     */
    public static SelectDrivingPlanFragment newInstance() {
        SelectDrivingPlanFragment fragment = new SelectDrivingPlanFragment();
        CLog.v(TAG, "SelectDrivingPlanFragment newInstance");
        return fragment;
    }

    /**
     * The current plan travels in the arguments, which makes onDrivingPlanSelected take the update
     * path.
     */
    public static SelectDrivingPlanFragment newInstance(UserDrivingPlan currentDrivingPlan) {
        SelectDrivingPlanFragment fragment = new SelectDrivingPlanFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(DRIVING_PAN_EXIST_KEY, currentDrivingPlan);
        fragment.setArguments(bundle);
        CLog.v(TAG, "SelectDrivingPlanFragment newInstance");
        return fragment;
    }


    /**
     * The list is flattened into single plans, filtered on eligible and collected again. For
     * example, A (eligible, 500 km), B (not eligible) and C (eligible, 200 km) become [C, A]. The
     * cache is written on the IO thread before results move to the main thread.
     */
    private void fetchDrivingPlans() {
        mManager.getDrivingPlans()
            .subscribeOn(Schedulers.io())
            .toObservable()
            .flatMap(new Function<List<DrivingPlan>, ObservableSource<DrivingPlan>>() {
                @Override
                public ObservableSource<DrivingPlan> apply(List<DrivingPlan> drivingPlans) throws Exception {
                    return Observable.fromIterable(drivingPlans);
                }
            })
            .filter(new Predicate<DrivingPlan>() {
                @Override
                public boolean test(DrivingPlan drivingPlan) throws Exception {
                    return drivingPlan.eligible;
                }
            })
            .toList()
            .map(SelectDrivingPlanFragment::sortPlansByDistance)
            .toMaybe()
            .doOnSuccess(new Consumer<List<DrivingPlan>>() {
                @Override
                public void accept(List<DrivingPlan> plans) throws Exception {
                    SharedPreferences sp = Sp.get();
                    // The timestamp is taken at fetch time, so a cache written late in the evening
                    // is treated as stale on the next calendar day.
                    DrivingPlansCache cache = new DrivingPlansCache(plans, new Date());
                    sp.edit().putString(DRIVING_PLAN_CACHE_KEY, gson.toJson(cache)).apply();
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(plansObserver);
    }

    private void selectMonthlyPlan(DrivingPlan plan) {
        mManager.selectMonthlyDrivingPlan(plan)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(userDrivingPlanSingleObserver);
    }

    /**
     * Sorts the given list in place in ascending distance_budget_km order and returns that same
     * list.
     */
    public static List<DrivingPlan> sortPlansByDistance(List<DrivingPlan> plans) {
        Collections.sort(plans, new Comparator<DrivingPlan>() {
            public int compare(DrivingPlan o1, DrivingPlan o2) {
                return o1.distance_budget_km.compareTo(o2.distance_budget_km);
            }
        });
        return plans;
    }

    private void showResults(List<DrivingPlan> plans) {
        // Results can arrive after the fragment has been detached; views and context are touched
        // only while it is still added.
        if (!isAdded()) {
            return;
        }
        // The list is ordered in place before it reaches the adapter, whichever path supplied it.
        sortPlansByDistance(plans);

        mAdapter = new SelectDrivingPlanAdapter(getContext(), mMarketing, plans, this, mActivity.isMilesPreferred());

        RecyclerView rvActions = mFragmentView.findViewById(R.id.rv_plans);
        rvActions.setAdapter(mAdapter);
    }

    /**
     * Requires arguments holding a UserDrivingPlan. newPlan is the id of the tapped plan, sent
     * together with the current plan's id.
     */
    private void updateMonthlyPlan(int newPlan) {
        UserDrivingPlan currentPlan = getArguments().getParcelable(DRIVING_PAN_EXIST_KEY);
        mManager.updateMonthlyDrivingPlan(currentPlan.id, newPlan)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<UserDrivingPlan>(){

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(UserDrivingPlan udp) {
                        final SharedPreferences.Editor edit = Sp.get().edit();
                        // The old value comes from the plan held in the arguments and the new
                        // value from the server's reply. The two keys are written and applied
                        // together.
                        edit.putInt(OLD_PLAN_KEY, currentPlan.driving_plan);
                        edit.putInt(NEW_PLAN_KEY, udp.driving_plan);
                        edit.apply();
                        if (isAdded()) {
                            Toast.makeText(mActivity, R.string.driving_plan_updated, Toast.LENGTH_LONG).show();
                            mActivity.onBackPressed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        CLog.e(TAG, e.getMessage());
                        if (isAdded()) {
                            Toast.makeText(mActivity, R.string.error_selecting_driving_plan, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mManager = new DrivingPlanManager(mModel, mActivity);

        SharedPreferences sp = Sp.get();
        // A cached list is used only if its stored date falls on today; a stale date, an empty
        // string or a missing key all lead to a network fetch.
        if (sp.contains(DRIVING_PLAN_CACHE_KEY)) {
            String value = sp.getString(DRIVING_PLAN_CACHE_KEY, "");
            if (!TextUtils.isEmpty(value)) {
                DrivingPlansCache plansCache = gson.fromJson(value, DrivingPlansCache.class);
                if (DateUtils.isToday(plansCache.date.getTime())) {
                    showResults(plansCache.plans);
                } else {
                    fetchDrivingPlans();
                }
            } else {
                fetchDrivingPlans();
            }


        } else {
            fetchDrivingPlans();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and title resources are set here, before the fragment's view is created.
        mLayoutResId = R.layout.fragment_selectdriving_plan;
        mTitleResId = R.string.title_select_a_plan;
    }


    @Override
    public void onDrivingPlanSelected(int position) {
        // The position indexes the adapter's list, which is the same sorted list that was shown.
        final DrivingPlan drivingPlan = mAdapter.getDrivinglans().get(position);
        // The presence of arguments alone picks the path: none means a new selection, any means an
        // update of the stored plan.
        if (getArguments() == null) {
            selectMonthlyPlan(drivingPlan);
        } else {
            updateMonthlyPlan(drivingPlan.id);
        }
    }
}
