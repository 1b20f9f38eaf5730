/*
 * Singleton RxJava Function whose input must be a List, or the cast throws ClassCastException. It
 * returns the same list object it handed to sortPlansByDistance, not a copy.
 */
package app.plan;

import com.talvario.drivewell.cards.SelectDrivingPlanFragment;

import io.reactivex.functions.Function;

import java.util.List;

/**
 * Passes a plan list through SelectDrivingPlanFragment.sortPlansByDistance and returns it.
 */
public final class PlanListApplier implements Function {

    public static final PlanListApplier INSTANCE = new PlanListApplier();

    private PlanListApplier() {}

    @Override
    public Object apply(Object obj) {
        List list = (List) obj;
        SelectDrivingPlanFragment.sortPlansByDistance(list);
        return list;
    }
}
