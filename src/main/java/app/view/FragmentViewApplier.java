package app.view;

import android.view.View;

import com.talvario.drivewell.app.DwFragment;

import io.reactivex.functions.BiFunction;

/**
 * Hands a view and a Long value to DwFragment.identityView and returns the view.
 */
public final class FragmentViewApplier implements BiFunction {

    public static final FragmentViewApplier INSTANCE = new FragmentViewApplier();

    private FragmentViewApplier() {}

    /**
     * Throws ClassCastException unless the arguments are a View and a Long. A null value passes
     * the cast.
     */
    @Override
    public Object apply(Object viewObject, Object value) {
        View rootView = (View) viewObject;
        DwFragment.identityView(rootView, (Long) value);
        return rootView;
    }
}
