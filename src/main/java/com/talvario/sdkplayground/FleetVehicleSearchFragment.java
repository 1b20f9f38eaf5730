/*
 * Lets the user find fleet vehicles by typing one value that is searched two ways, as a vehicle_id
 * and as a registration. Pressing the search button starts both searches one after the other and
 * sets isFirstRequest. The first response to arrive fills the adapter and is kept in
 * mFirstResponseVehicles; the second appends its vehicles and switches the screen from the search
 * form to the list or an empty state. A shared AtomicInteger counts failed searches: one failure
 * goes through onSingleSearchFailed, and two show an error toast. mVehicleListItemLabelMap
 * records, per vehicle, whether its row shows its vehicleId or its registration, and back
 * navigation returns from results to the search form.
 */
package com.talvario.sdkplayground;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.text.TextHelper;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.ContactUsByEmailFragment;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.app.TabActivity;
import com.talvario.drivewell.app.TagDiagnosticsFragment;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.drivewell.util.RX;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FleetVehicleSearchFragment extends DwFragment {

    /**
     * Not final, and shadowed by a local variable in onCreateOptionsMenu, so the name alone does
     * not say which TAG a log line uses.
     */
    public static String TAG = "FleetVehicleSearchFragment";

    public static final String ARG_IS_LAUNCHED_FROM_DASHBOARD = "is_launched_from_dashboard";

    public TextView mTitle;
    public TextView mBody;

    public TextView mHelp;
    public TextView mListHeader;
    public TextView mListEmpty;
    public ListView mListView;
    public VehiclesAdapter mAdapter;
    public View mAddVehicleButton;
    public ProgressBar mLoading;

    public LinearLayout searchView;
    public EditText inputValue;
    public Button searchButton;

    public boolean IS_ADD_VEHICLE_ENABLED = true;

    public boolean IS_REGISTRATION_EDITABLE;
    public boolean IS_LAUNCHED_FROM_DASHBOARD = false;
    public boolean isFirstRequest = false;
    private Vehicles mFirstResponseVehicles;
    /**
     * Filled by the search observers and read by VehiclesAdapter.getVehicleTitle; a later put for
     * an equal key replaces the earlier label producer, so a vehicle returned by both searches
     * takes the label of the response that arrived last.
     */
    public HashMap<Vehicle,RX.Producer<String>> mVehicleListItemLabelMap = new HashMap<Vehicle,RX.Producer<String>>();
    /**
     * The flag is stored under ARG_IS_LAUNCHED_FROM_DASHBOARD and read back in onActivityCreated
     * and onBackPressed, which both call getArguments(), so the fragment should be built here
     * rather than with the bare constructor.
     */
    public static FleetVehicleSearchFragment newInstance(boolean showGetStarted){
        FleetVehicleSearchFragment fragment = new FleetVehicleSearchFragment();
        CLog.v(TAG, "FleetVehicleSearchFragment newInstance");
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD, showGetStarted);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Row label for vehicles found by the registration search: it returns the vehicle's
     * registration field as it is when the row is drawn.
     */
    public RX.Producer<String> getVehicleRegistrationListLabelSetter(final Vehicle vehicle) {
        return new RX.Producer<String>() {
            @Override
            public String get() {
                return vehicle.registration;
            }
        };
    }
    /**
     * Row label for vehicles found by the vehicle_id search: it turns vehicleId into text through
     * a TextHelper builder started from an empty string.
     */
    public RX.Producer<String> getVehicleVehicleIdListLabelSetter(final Vehicle vehicle) {
        return new RX.Producer<String>() {
            @Override
            public String get() {
                return TextHelper.newBuilderFrom("").append(vehicle.vehicleId).toString();
            }
        };
    }

    /**
     * Search rows use the vehicle_search_item layout, and both a row tap and its edit button open
     * VehicleDetailFragment with the vehicle parcelled under the key "vehicle".
     */
    class VehiclesAdapter extends com.talvario.drivewell.adapters.VehiclesAdapter {
        public VehiclesAdapter(Context context, EditVehicleListener listener, boolean isRegistrationEditable){
            super(context, listener, isRegistrationEditable);
            listItemResource = R.layout.vehicle_search_item;
        }

        @Override public void updateCellClickListener(final Context context, final Vehicle vehicle, View cell) {
            // One bundle is built per bind and captured by the listener, so the click opens the
            // vehicle this cell was last bound to.
            final Bundle bundle = new Bundle();
            bundle.putParcelable("vehicle", vehicle);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TabActivity)context)
                        .showFragment("VehicleDetailFragment", bundle);
                }
            });
        }

        /**
         * If the vehicle has no entry in the label map, get returns null and calling get on it
         * throws; that exception is logged and the row title falls back to an empty string.
         */
        @Override public String getVehicleTitle(Vehicle vehicle) {
            try {
                return mVehicleListItemLabelMap.get(vehicle).get();
            } catch (Exception ex) {
                CLog.e(TAG, ex.toString());
            }
            return "";
        }


        @Override public void setBodyTextAndUpdateClickListener(Context context,
                                                                   Vehicle vehicle,
                                                                   Button editButton,
                                                                   TextView title,
                                                                   TextView body) {
            // The edit button is always made visible here, and it goes to the same detail screen
            // as a tap on the row.
            editButton.setVisibility(View.VISIBLE);
            final Bundle bundle = new Bundle();
            bundle.putParcelable("vehicle", vehicle);
            editButton.setOnClickListener(v -> {
                        ((TabActivity)context)
                                .showFragment("VehicleDetailFragment", bundle);
                        });
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks this screen's layout and title through the DwFragment fields mLayoutResId and
        // mTitleResId.
        mLayoutResId = R.layout.fragment_fleet_vehicle_search;
        mTitleResId = R.string.menu_vehicles ;
    }

    /**
     * Reads feature flags from resources and the launch flag from the arguments, finds the views,
     * wires every listener, and finally hides the list views so the screen opens on the search
     * form.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IS_ADD_VEHICLE_ENABLED = getResources().getBoolean(R.bool.enableAddVehicles);
        IS_LAUNCHED_FROM_DASHBOARD = getArguments().getBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD);
        IS_REGISTRATION_EDITABLE = getResources().getBoolean(R.bool.isVehicleRegistrationEditable);

        mTitle = (TextView) mFragmentView.findViewById(R.id.intro_header_title);
        mBody = (TextView) mFragmentView.findViewById(R.id.intro_header_body);
        mHelp = (TextView) mFragmentView.findViewById(R.id.enableTagHelp);
        // The help text is HTML from resources, and tapping it opens the email contact form tagged
        // with FeedbackSource.TAG_INSTALL.
        mHelp.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedHelp)));
        mHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.TAG_INSTALL));
            }
        });

        TextView enableTagSkip = (TextView)mFragmentView.findViewById(R.id.enableTagSkip);
        // The skip link exists only when enableTagCanBeSkipped is set; it sets the app-wide
        // DwApp.SKIP_ENABLE_TAG_PROMPT flag and goes to TabFragment, the same exit onBackPressed
        // takes from the dashboard.
        if (getResources().getBoolean(R.bool.enableTagCanBeSkipped)) {
            enableTagSkip.setVisibility(View.VISIBLE);
            enableTagSkip.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedSkip)));
            enableTagSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DwApp.SKIP_ENABLE_TAG_PROMPT = true;
                    mActivity.showFragment("TabFragment");
                }
            });
        } else {
            enableTagSkip.setVisibility(View.GONE);
        }

        mListHeader = (TextView) mFragmentView.findViewById(R.id.vehicles_list_header);
        mListEmpty = (TextView) mFragmentView.findViewById(R.id.vehiclesList_empty);
        mListView = (ListView) mFragmentView.findViewById(R.id.vehiclesList);
        // Must come after mListView is found, because setAdapter attaches the new adapter to it.
        setAdapter();

        mAddVehicleButton = mFragmentView.findViewById(R.id.addVehicleButton);
        // When adding vehicles is disabled, the button keeps the visibility set in the layout, and
        // no click listener is attached.
        if (IS_ADD_VEHICLE_ENABLED) {
            mAddVehicleButton.setVisibility(View.VISIBLE);
            mAddVehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showFragment("AddVehicleFragment");
                }
            });
        }

        mLoading = (ProgressBar) mFragmentView.findViewById(R.id.loading);
        mLoading.setVisibility(View.GONE);

        searchView = (LinearLayout) mFragmentView.findViewById(R.id.search_layout);
        inputValue = (EditText) mFragmentView.findViewById(R.id.edit_fleet_or_registration);
        searchButton = (Button) mFragmentView.findViewById(com.facebook.R.id.search_button);

        // The search button is enabled only while the field holds at least one character; an empty
        // field disables it.
        inputValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newValue = inputValue.getText().toString();
                searchButton.setEnabled(!TextUtils.isEmpty(newValue));
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network, only a toast is shown and neither search is sent.
                if (mModel.isNetworkAvailable()) {
                    // counts failed searches; the error is shown once both have failed
                    final AtomicInteger errorCount = new AtomicInteger(0);
                    // Set before either request goes out, so whichever response or failure comes
                    // back first is handled as the first of the pair.
                    isFirstRequest = true;
                    // The button stays disabled and the spinner shown until the second response,
                    // or the second failure, re-enables it.
                    searchButton.setEnabled(false);
                    mLoading.setVisibility(View.VISIBLE);

                    CLog.d(TAG, "Pulling vehicles with vehicle_id");
                    // The text is copied into a final local so the anonymous map below can use it;
                    // the resource flag decides whether it is sent uppercased.
                    final String vehicleIdValue = inputValue.getText().toString();
                    mModel.getVehicleTagsManager().searchVehicles(
                            new HashMap<String, String>() {{
                                put("vehicle_id", mActivity.getResources().getBoolean(R.bool.search_vehicle_vehicleid_in_uppercase) ?
                                        vehicleIdValue.toUpperCase() : vehicleIdValue);
                            }}
                            , new Observer<Vehicles>() {

                                @Override
                                public void onSubscribe(Disposable disposable) {
                                    // Each subscription is handed to addScreenDisposable along
                                    // with the other search's.
                                    addScreenDisposable(disposable);
                                }

                                @Override
                                public void onNext(Vehicles vehicles) {
                                    for (Vehicle vehicle : vehicles.vehicles) {
                                        // Vehicles from this search are labelled by vehicleId
                                        // before the list is updated, so getVehicleTitle finds a
                                        // label when the rows are drawn.
                                        mVehicleListItemLabelMap.put(vehicle, getVehicleVehicleIdListLabelSetter(vehicle));
                                    }
                                    onVehiclesChanged( vehicles );
                                }


                                @Override
                                public void onError(Throwable e) {
                                    // errorCount is shared with the registration observer. For
                                    // example, if registration fails first (count 1),
                                    // onSingleSearchFailed runs; if vehicle_id then fails (count
                                    // 2), the spinner is hidden, the button is re-enabled and the
                                    // generic error is toasted.
                                    if (errorCount.incrementAndGet() == 2) {
                                        mLoading.setVisibility(View.GONE);
                                        searchButton.setEnabled(true);
                                        mActivity.toast(TAG, mActivity.getString(R.string.vehicle_search_generic_error), Toast.LENGTH_LONG);
                                    } else {
                                        onSingleSearchFailed();
                                    }
                                    // The HTTP status is logged only for
                                    // AppServerResponseException; other errors are counted but not
                                    // logged here.
                                    if ( e instanceof AppServerResponseException ) {
                                        final int httpCode = ((AppServerResponseException) e).httpCode;
                                        CLog.d(TAG, TextHelper.newBuilderFrom("pullVehicles with vehicle_id returned results with http status: ").append(httpCode).toString());
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    // nothing
                                }
                            }
                    );

                    CLog.d(TAG, "Pulling vehicles with registration");
                    final String registrationValue = inputValue.getText().toString();
                    // The same flow as the vehicle_id search, with the registration key, its own
                    // uppercase flag and registration row labels.
                    mModel.getVehicleTagsManager().searchVehicles(
                            new HashMap<String, String>() {{
                               put("registration",  mActivity.getResources().getBoolean(R.bool.search_vehicle_registration_in_uppercase) ?
                                           registrationValue.toUpperCase() : registrationValue);
                            }}
                            , new Observer<Vehicles>() {

                                @Override
                                public void onSubscribe(Disposable disposable) {
                                    addScreenDisposable(disposable);
                                }

                                @Override
                                public void onNext(Vehicles vehicles) {
                                    for (Vehicle vehicle : vehicles.vehicles) {
                                        // Vehicles from this search are labelled by registration.
                                        mVehicleListItemLabelMap.put(vehicle, getVehicleRegistrationListLabelSetter(vehicle));
                                    }
                                    onVehiclesChanged( vehicles );
                                }


                                @Override
                                public void onError(Throwable e) {
                                    // This is the same counter as in the vehicle_id observer, so
                                    // the toast appears only after both searches have failed, in
                                    // either order.
                                    if (errorCount.incrementAndGet() == 2) {
                                        mLoading.setVisibility(View.GONE);
                                        searchButton.setEnabled(true);
                                        mActivity.toast(TAG, mActivity.getString(R.string.vehicle_search_generic_error), Toast.LENGTH_LONG);
                                    } else {
                                        onSingleSearchFailed();
                                    }
                                    if ( e instanceof AppServerResponseException ) {
                                        final int httpCode = ((AppServerResponseException) e).httpCode;
                                        CLog.d(TAG, TextHelper.newBuilderFrom("pullVehicles with registration returned results with http status: ").append(httpCode).toString());
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    // nothing
                                }
                            }
                    );
                }
                else {
                    toast(TAG, getString(R.string.network_error_body), Toast.LENGTH_LONG);
                }

            }
        });

        // The list header, list and empty text start hidden, so the first view shows only the
        // intro text and the search form.
        mListHeader.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mListEmpty.setVisibility(View.GONE);
    }

    /**
     * Returns true when the press was handled here; false leaves it to the caller.
     */
    @Override
    public boolean onBackPressed(){
        CLog.v(TAG, "onBackPressed");
        // A hidden search form means results or the empty state are on screen, so a back press
        // clears the adapter and restores the intro text and search form instead of leaving the
        // screen.
        if (searchView.getVisibility() == View.GONE) { // show initial state
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            mTitle.setText(R.string.search_vehicles_title);
            mBody.setText(R.string.search_vehicles_description);

            mTitle.setVisibility(View.VISIBLE);
            mBody.setVisibility(View.VISIBLE);
            mListHeader.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mListEmpty.setVisibility(View.GONE);
            searchView.setVisibility(View.VISIBLE);

            return true;
        } else {
            // From the search form itself, a back press exits only when the fragment was launched
            // from the dashboard; otherwise it falls through to false.
            Bundle arguments = getArguments();
            boolean isLaunchedFromDashboard = arguments.getBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD);

            if(isLaunchedFromDashboard) {
                // Return to TabFragment if the prompt can be skipped, else finish the activity
                    if (getResources().getBoolean(R.bool.enableTagCanBeSkipped)) {
                        DwApp.SKIP_ENABLE_TAG_PROMPT = true;
                        mActivity.showFragment("TabFragment");
                    } else {
                        mActivity.finish();
                    }
                    return true;
            }


        }
        return false;

    }

    /**
     * Called once per successful search response and again by onSingleSearchFailed to replay a
     * stored first response; isFirstRequest decides whether this call only fills the list or also
     * updates the screen.
     */
    public void onVehiclesChanged(Vehicles vehicles) {
        TextHelper.logVerboseObject("onVehiclesChanged ", vehicles, TAG);

        // the first of the two search responses only fills the list; the second updates the screen
        if (isFirstRequest) {
            mAdapter.clear();
            // The null check guards only this first branch; the second branch reads
            // vehicles.vehicles.size() directly.
            if ( vehicles.vehicles!= null ) {
                mAdapter.addAll(vehicles.vehicles);
            }
            // Kept so that, if the other search then fails, onSingleSearchFailed can replay this
            // response through the second branch.
            mFirstResponseVehicles = vehicles;
            isFirstRequest = false;
        } else {
            // This is the final result of the pair, so the spinner is stopped and the search
            // button re-enabled.
            mLoading.setVisibility(View.GONE);
            searchButton.setEnabled(true);

            // An empty state is shown only when the second response is empty and the first left no
            // rows: for example, 0 and 0 vehicles leads here, while 1 then 0 goes to the list
            // branch with one row.
            if (vehicles.vehicles.size() <= 0 && mAdapter.getCount() <= 0) {
                // With adding enabled, only the intro texts change to an add-vehicle prompt that
                // includes the app name, and the search form stays visible.
                if (IS_ADD_VEHICLE_ENABLED) {
                    mTitle.setText(R.string.vehicle_intro_title_add_vehicle);
                    mBody.setText(Html.fromHtml(String.format(getString(R.string.vehicle_intro_body_add_vehicle), getString(com.talvario.sdk.cms.R.string.app_name))));
                } else {
                    mTitle.setVisibility(View.GONE);
                    mBody.setVisibility(View.GONE);
                    mBody.setText(Html.fromHtml(mActivity.getString(R.string.search_vehicles_description)));
                    searchView.setVisibility(View.GONE);
                    mListHeader.setVisibility(View.VISIBLE);
                    mListEmpty.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
            } else {
                // Appends to the rows from the first response; a vehicle found by both searches
                // can appear twice.
                mAdapter.addAll(vehicles.vehicles);
                mTitle.setText(R.string.vehicle_intro_title);
                mBody.setText(Html.fromHtml(mActivity.getString(R.string.vehicle_intro_search_body)));
                mTitle.setVisibility(View.VISIBLE);
                mBody.setVisibility(View.VISIBLE);

                mListHeader.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.VISIBLE);
                mListEmpty.setVisibility(View.GONE);

                searchView.setVisibility(View.GONE);
                // The add button follows the feature flag again, because the list branch can be
                // reached after the empty-state branch hid other views.
                mAddVehicleButton.setVisibility(IS_ADD_VEHICLE_ENABLED ?
                        View.VISIBLE:
                        View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This local variable hides the static field, so the first log line uses the parent's TAG
        // and the second uses this class's TAG.
        String TAG = super.TAG;
        CLog.v(TAG, "onCreateOptionsMenu");
        // Clearing the menu first means only the tag diagnostics entry is shown on this screen.
        menu.clear();
        CLog.v(FleetVehicleSearchFragment.TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.menu_tag_diagnostics, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens tag diagnostics and consumes the selection; any other item returns false.
        if (item.getItemId() == R.id.menu_tag_diagnostics) {
            mActivity.showFragment(TagDiagnosticsFragment.TAG);
            return true;
        }
        return false;
    }

    /**
     * Handles the first failed search of a pair. If nothing has arrived yet, the flag is cleared
     * so the other response is treated as the final one. If a response has already arrived, it is
     * replayed now that the flag is false, which shows its vehicles as the result.
     */
    private void onSingleSearchFailed() {
        if (isFirstRequest) {
            isFirstRequest = false;
            mAdapter.clear();
        } else if (mFirstResponseVehicles != null) {
            mAdapter.clear();
            onVehiclesChanged(mFirstResponseVehicles);
        }
    }

    /**
     * The EditVehicleListener lambda sends each edited vehicle to the vehicle tags manager's
     * upsertVehicle.
     */
    public void setAdapter() {
        mAdapter = new VehiclesAdapter(mActivity, veh -> mModel.getVehicleTagsManager().upsertVehicle(veh),
                IS_REGISTRATION_EDITABLE);
        mListView.setAdapter(mAdapter);
    }

}
