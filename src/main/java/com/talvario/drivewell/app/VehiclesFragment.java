/*
 * Shows the account's linked vehicles in a list under an intro header, with an optional
 * add-vehicle button, optional skip and help links, and an optional tag-diagnostics menu item. On
 * resume it registers an event-bus subscriber, shows a spinner and asks the vehicle tags manager
 * either to pull vehicles from the network or to load the locally linked ones. The result arrives
 * as a Vehicles event and is passed to vehiclesChanged, which picks the header text and decides
 * which of list, empty text and help link are visible. onPause unregisters the subscriber, so
 * events are handled only while the screen is resumed. Views are looked up in onActivityCreated,
 * which must therefore run before onResume touches mLoading.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.text.TextHelper;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.VehiclesAdapter;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.drivewell.util.FirebaseLogger;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.TagStateChange;
import com.talvario.sdk.types.Vehicles;
import com.squareup.otto.Subscribe;

public class VehiclesFragment extends DwFragment {
    
    public static final String TAG = "VehiclesFragment";
    /**
     * Argument key written by newInstance and read both in onActivityCreated and in onBackPressed.
     */
    public static final String ARG_IS_LAUNCHED_FROM_DASHBOARD = "is_launched_from_dashboard";
    /**
     * These flags are overwritten from the arguments and boolean resources in onActivityCreated,
     * so the defaults hold only until then.
     */
    public boolean IS_LAUNCHED_FROM_DASHBOARD = false;
    public boolean IS_ADD_VEHICLE_ENABLED = true;
    public boolean IS_REGISTRATION_EDITABLE;

    public Button mAddVehicleButton;
    public TextView mListHeader;
    public TextView mListEmpty;
    public ListView mListView;
    public TextView mTitle;

    public TextView mBody;

    public TextView mHelp;

    public ProgressBar mLoading;

    public VehiclesAdapter mAdapter;

    public FirebaseLogger mFirebaseLogger;

    /**
     * One subscriber instance is kept so that the object unregistered in onPause is the same one
     * registered in onResume.
     */
    public Subscriber mSubscriber = new Subscriber();

    /**
     * The flag is stored in the arguments bundle rather than a field, so it is still available
     * when Android recreates the fragment.
     */
    public static VehiclesFragment newInstance(boolean isLaunchedFromDashboard) {
        VehiclesFragment fragment = new VehiclesFragment();
        CLog.v(TAG, "VehiclesFragment newInstance");
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD, isLaunchedFromDashboard);
        fragment.setArguments(args);
        return fragment;
    }

    public VehiclesFragment() {
    }

    /**
     * Builds a fresh adapter on each call; edits made in a row are passed back through the
     * callback and saved with upsertVehicle on the vehicle tags manager. IS_REGISTRATION_EDITABLE
     * is read at call time, so it must already be set.
     */
    public VehiclesAdapter getAdapter() {
        return new VehiclesAdapter(mActivity, vehicle -> mModel.getVehicleTagsManager().upsertVehicle(vehicle),
                IS_REGISTRATION_EDITABLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These flags are resolved before any view setup because setAdapter and the visibility
        // branches below depend on them.
        IS_ADD_VEHICLE_ENABLED = getResources().getBoolean(R.bool.enableAddVehicles);
        IS_LAUNCHED_FROM_DASHBOARD = getArguments().getBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD);
        IS_REGISTRATION_EDITABLE = getResources().getBoolean(R.bool.isVehicleRegistrationEditable);

        mTitle = (TextView)mFragmentView.findViewById(R.id.intro_header_title);
        mBody = (TextView)mFragmentView.findViewById(R.id.intro_header_body);
        mHelp = (TextView)mFragmentView.findViewById(R.id.enableTagHelp);
        // Must follow the lookup of mHelp, which this call configures.
        handleHelpTextClick();

        TextView enableTab = (TextView)mFragmentView.findViewById(R.id.enableTagSkip);
        // The skip link appears only when the screen was opened from the dashboard and the
        // resource allows skipping. Tapping it sets the global skip flag, goes to TabFragment and
        // logs a skip event.
        if (IS_LAUNCHED_FROM_DASHBOARD && getResources().getBoolean(R.bool.enableTagCanBeSkipped)) {
            enableTab.setVisibility(View.VISIBLE);
            enableTab.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedSkip)));
            enableTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DwApp.SKIP_ENABLE_TAG_PROMPT = true;
                    mActivity.showFragment("TabFragment");
                    analyticsLogger.logEvent(SCREEN, AppAnalyticsScreenDw.VEHICLES_SKIPPED);
                }
            });
        } else {
            enableTab.setVisibility(View.GONE);
        }
        mListHeader = (TextView)mFragmentView.findViewById(R.id.vehicles_list_header);

        mListEmpty = (TextView)mFragmentView.findViewById(R.id.vehiclesList_empty);

        mListView = (ListView)mFragmentView.findViewById(R.id.vehiclesList);
        // Needs mListView assigned and IS_REGISTRATION_EDITABLE set, both done above.
        setAdapter();

        mAddVehicleButton = (Button)mFragmentView.findViewById(R.id.addVehicleButton);
        if (IS_ADD_VEHICLE_ENABLED) {
            mAddVehicleButton.setVisibility(View.VISIBLE);
            mAddVehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showFragment("AddVehicleFragment");
                }
            });
        } else {
            mAddVehicleButton.setVisibility(View.GONE);
        }

        mLoading = (ProgressBar)mFragmentView.findViewById(R.id.loading);
    }

    /**
     * Hides the help link when there is no activity or the resource disables it; otherwise the
     * link opens the email contact screen tagged as a tag-install request. vehiclesChanged later
     * sets the visibility of mHelp again.
     */
    private void handleHelpTextClick(){
        if (mActivity == null
                || !mActivity.getResources().getBoolean(R.bool.enableTagHelpOnVehicleScreen)) {
            mHelp.setVisibility(View.GONE);
        } else {

            mHelp.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedHelp)));
            mHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showFragment(
                            "ContactUsByEmailFragment",
                            ContactUsByEmailFragment.newInstance(FeedbackSource.TAG_INSTALL));
                }
            });
        }
    }

    /**
     * A result that is neither successful nor cached only hides the spinner and leaves every other
     * view as it was.
     */
    public void vehiclesChanged(Vehicles vehicles) {
        TextHelper.logVerboseObject("onVehiclesChanged ", vehicles, TAG);
        mLoading.setVisibility(View.GONE);
        if (vehicles.isSuccess || vehicles.isCached()) {
            // The header default comes from a resource. Non-empty list: list and header shown.
            // Empty list with adding enabled: add-vehicle header, empty text. Empty list with
            // adding disabled: header stays at the resource default, empty text and help link
            // shown.
            boolean header = getResources().getBoolean(R.bool.showVehicleHeaderByDefault);
            boolean list = false;
            boolean help = false;
            if (vehicles.vehicles != null && vehicles.vehicles.size() != 0) {
                mTitle.setText(R.string.vehicle_intro_title);
                mBody.setText(
                        Html.fromHtml(mActivity.getString(R.string.vehicle_intro_body)));
                list = true;
                header = true;
                // With adding enabled and the local config flag on, the button is relabelled to
                // invite adding another vehicle.
                if (IS_ADD_VEHICLE_ENABLED
                        && (Boolean)DwApplication.resolveLocalConfig(null, R.bool.useAlternativeAddVehicleButtonTitle, Boolean.class)
                        && vehicles.vehicles.size() >= 1) {
                    mAddVehicleButton.setText(R.string.add_another_vehicle);
                }

            } else {
                if (IS_ADD_VEHICLE_ENABLED) {
                    mTitle.setText(R.string.vehicle_intro_title_add_vehicle);
                    mBody.setText(Html.fromHtml(String
                            .format(getString(R.string.vehicle_intro_body_add_vehicle),
                                    getString(R.string.app_name))));
                    header = true;
                } else {
                    // no vehicles linked to this account yet
                    mTitle.setText(R.string.vehicle_intro_title);
                    mBody.setText(
                            Html.fromHtml(mActivity.getString(R.string.vehicle_intro_body)));
                    help = true;
                }
            }

            // The adapter is refilled only for a non-empty result; on an empty one it keeps any
            // earlier items, but the list view is hidden below.
            if (vehicles.vehicles != null && vehicles.vehicles.size() > 0) {
                mAdapter.clear();
                mAdapter.addAll(vehicles.vehicles);
                mAdapter.notifyDataSetChanged();
            }

            int headerVisibility = header ? View.VISIBLE : View.GONE;
            mTitle.setVisibility(headerVisibility);
            mBody.setVisibility(headerVisibility);
            // The list header is shown on every successful or cached result, whatever the list
            // holds.
            mListHeader.setVisibility(View.VISIBLE);

            mListView.setVisibility(list ? View.VISIBLE : View.GONE);
            mListEmpty.setVisibility(list ? View.GONE : View.VISIBLE);
            mHelp.setVisibility(help ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * When opened from the dashboard, back is consumed: it skips to TabFragment if skipping is
     * allowed and otherwise finishes the activity. Returning false leaves back handling to the
     * caller.
     */
    @Override
    public boolean onBackPressed() {
        CLog.v(TAG, "onBackPressed");
        if(getArguments().getBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD)) {
            if(getResources().getBoolean(R.bool.enableTagCanBeSkipped)) {
                DwApp.SKIP_ENABLE_TAG_PROMPT = true;
                mActivity.showFragment("TabFragment");
            } else {
                mActivity.finish();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and title resource ids for this screen, stored in fields of DwFragment.
        mLayoutResId = R.layout.fragment_vehicles;
        mTitleResId = R.string.menu_vehicles;

        // The logger is created only when the application is a DwApplication; otherwise
        // mFirebaseLogger stays null.
        if (getActivity() != null && getActivity().getApplication() instanceof DwApplication) {
            mFirebaseLogger = FirebaseLogger.newInstance((DwApplication) (getActivity().getApplication()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(super.TAG, "onCreateOptionsMenu");
        // Clearing first drops items left by other fragments; the diagnostics item is then added
        // only when the resource enables it.
        menu.clear();
        CLog.v(TAG, "onCreateOptionsMenu");
        if (mActivity.getResources().getBoolean(R.bool.show_tag_diagnostics)) {
            inflater.inflate(R.menu.menu_tag_diagnostics, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the diagnostics item is handled here; any other item returns false.
        if (item.getItemId() == R.id.menu_tag_diagnostics) {
            mActivity.showFragment(TagDiagnosticsFragment.TAG);
            return true;
        }
        item.getItemId();
        return false;
    }

    @Override
    public void onPause() {
        // Unregistering first stops bus events from reaching views while the fragment pauses.
        BusProvider.instance.unregister(mSubscriber);
        super.onPause();
        if (analyticsLogger != null) {
            analyticsLogger.logAnalytics(SCREEN, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.instance.register(mSubscriber);
        // The spinner stays visible until vehiclesChanged hides it.
        mLoading.setVisibility(View.VISIBLE);

        // Either call is expected to end in a Vehicles event on the bus, handled by the subscriber
        // registered above.
        if (mModel.isNetworkAvailable()) {
            mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
        } else {
            mModel.getVehicleTagsManager().loadLinkedVehicles();
        }

        if (analyticsLogger != null) {
            analyticsLogger.logAnalytics(SCREEN, true);
        }
    }

    public void setAdapter() {
        mAdapter = getAdapter();
        mListView.setAdapter(mAdapter);
    }

    public class Subscriber {
        @Subscribe
        public void onVehiclesChanged(Vehicles vehicles) {
            vehiclesChanged(vehicles);
        }

        @Subscribe
        public void onTagStateChanged(TagStateChange tagStateChange) {
            TextHelper.logVerboseObject("onTagStateChanged ", tagStateChange, TAG);
            // force list to repaint
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Screen identifier used for the resume and pause analytics calls and for the skip event.
     */
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDw.VEHICLES_LIST;
}
