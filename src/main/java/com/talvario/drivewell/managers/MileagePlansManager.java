/*
 * Keeps each vehicle's driving plans, keyed by short vehicle id. Vehicle lists and trip changes
 * arriving on the event bus start one backend request per vehicle. A request set and a response
 * set track that round, and DataSubscribers are notified once every requested vehicle has
 * answered. Each parsed result replaces that vehicle's list and the whole map is written to
 * mileage_data.json, which the constructor reloads. MAP_LOCK guards the plans map, and the
 * instance monitor guards the two tracking sets.
 */
package com.talvario.drivewell.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvario.drivewell.managers.models.VehicleDrivingPlan;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.util.PathBuilder;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.Sp;
import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MileagePlansManager Class makes a call to the backend to fetch the users vehicle data &
 * its associated mileage plans
 */

public class MileagePlansManager {
    public static final Object MAP_LOCK = new Object();
    public static final String TAG = "MileagePlansManager";
    public static final String MAX_AGE_PARAM_KEY="max_age";
    public static final String MAX_AGE_PARAM_VALUE_MONTHS="P12M";//latest 12 months of data
    public static final String VEHICLE_ID_KEY="short_vehicle_id";
    public static final String DRIVING_PLANS_BASE_URL="/api/v1/vehicle_driving_plans/";
    /**
     * Used to restore the cached map, so its JSON object keys come back as Long vehicle ids.
     */
    public static final Type VEHICLE_ID_DRIVING_PLANS_LIST_TYPE =new TypeToken<Map<Long, List<VehicleDrivingPlan>>>(){}.getType();
    public static final Type DRIVING_PLANS_TYPE = new TypeToken<ResultSegment<VehicleDrivingPlan>>(){}.getType();

    public final PassThruRequester mPassThruRequestor;
    /**
     * Written from io-scheduler callbacks and bus handlers; every access in this class goes
     * through MAP_LOCK.
     */
    public Map<Long, List<VehicleDrivingPlan>> mUserVehiclePlans = new LinkedHashMap<>();
    public final Context mContext;
    public final Gson mGson;
    public final List<Vehicle> mCachedVehicles = new ArrayList<>();
    public final List<DataSubscriber> mDataSubscribers = new ArrayList<>();
    /**
     * Holds the short ids requested in the current round. vehicleDataResponseSet collects the ids
     * that have answered, whether or not they returned data.
     */
    public final Set<Long> vehicleDataRequestSet = new HashSet<>();
    public final Set<Long> vehicleDataResponseSet = new HashSet<>();

    public MileagePlansManager(Model model) {
        this.mContext = model.getContext();
        mPassThruRequestor = PassThruRequester.get(mContext);
        BusProvider.BUS.register(new Subscriber());
        // mGson must be assigned before loadCachedData, which parses the cached file with it.
        mGson = new Gson();
        loadCachedData(model);
    }

    public void addSubscriber(DataSubscriber dataSubscriber){
        if (!mDataSubscribers.contains(dataSubscriber))
            mDataSubscribers.add(dataSubscriber);
    }

    /**
     * An empty list keeps the previously cached vehicles, so those are fetched again. Subscribers
     * are notified straight away only when no vehicles were ever cached.
     */
    public void addVehiclesFromBus(List<Vehicle> vehicleList){
        if (!vehicleList.isEmpty()) {
            mCachedVehicles.clear();
            mCachedVehicles.addAll(vehicleList);
        }
        if (mCachedVehicles.size() > 0)
            getAllMileagePlans(mCachedVehicles);
        else //no vehicles response
            updateAllSubscribers();
    }

    /**
     * The request set is filled for all vehicles before any request is sent. This method and
     * markResponded share the instance monitor, so an early response waits until the round is
     * fully registered and cannot match a partial set. Display names are stored under each short
     * id in the same pass and applied once at the end.
     */
    private synchronized void getAllMileagePlans(List<Vehicle> vehicleList) {
        vehicleDataRequestSet.clear();
        vehicleDataResponseSet.clear();
        for (Vehicle vehicle : vehicleList){ //add all vehicles to the requested list
            if (vehicle!=null)
                vehicleDataRequestSet.add(vehicle.shortVehicleId);
        }
        SharedPreferences.Editor pref = Sp.get().edit();
        for (Vehicle vehicle : vehicleList){
            if (vehicle!=null) {
                getMileagePlanForVehicle(vehicle.shortVehicleId);
                pref.putString(String.valueOf(vehicle.shortVehicleId), getVehicleName(vehicle));
            }
        }
        pref.apply();
    }

    @SuppressLint("CheckResult")
    private void getMileagePlanForVehicle(final long vehicleId) {
        String url = getMileageUrl(vehicleId);
        mPassThruRequestor.request(PassThruRequester.REQUEST_METHOD.GET,url, null, null, null)
                .subscribeOn(Schedulers.io()).subscribe(rawResponse -> {
            if (TextUtils.isEmpty(rawResponse)){
                CLog.e(TAG, " raw response is empty or null" );
                markResponded(vehicleId);
            }else {
                updateUserDrivingPlans(rawResponse, vehicleId);
            }
        }, throwable -> {//error block for request observable
            markResponded(vehicleId);
            CLog.e(TAG, "Error when requesting mileage data for vehicle id " +
                    vehicleId + " \n " + throwable.toString() );
            notifyIfAllResponded();
        }, () -> {//on complete block
            notifyIfAllResponded();
        });
    }

    private synchronized void markResponded(long vehicleId) {
        vehicleDataResponseSet.add(vehicleId);
    }

    /**
     * For example, with requests {7, 9}, the response set {7} does not yet contain 9, so nothing
     * happens. Once 9 answers, both sets are cleared and subscribers are notified once, so a later
     * callback from that round finds an empty response set and stays quiet. Subscribers are called
     * outside the monitor.
     */
    private void notifyIfAllResponded() {
        boolean shouldUpdate;
        synchronized (this) {
            shouldUpdate = vehicleDataResponseSet.size() != 0 &&
            vehicleDataResponseSet.containsAll(vehicleDataRequestSet);
            if (shouldUpdate) {
                vehicleDataRequestSet.clear();
                vehicleDataResponseSet.clear();
            }
        }
        if (shouldUpdate) {
            updateAllSubscribers();
        }
    }

    private String getMileageUrl(long vehicleId) {
        // For vehicle 42 the path carries short_vehicle_id=42 and max_age=P12M as query
        // parameters.
        return PathBuilder.make(DRIVING_PLANS_BASE_URL)
                .appendQueryParameter(VEHICLE_ID_KEY, String.valueOf(vehicleId))
                .appendQueryParameter(MAX_AGE_PARAM_KEY,MAX_AGE_PARAM_VALUE_MONTHS)
                .build();
    }

    /**
     * A missing or empty vehicle list notifies subscribers without fetching or clearing anything.
     */
    private void getVehiclesResponseOnSuccess(Vehicles vehicleResponse) {
        if (vehicleResponse.vehicles != null && vehicleResponse.vehicles.size() > 0){
            addVehiclesFromBus(vehicleResponse.vehicles);
        }else {
            updateAllSubscribers();
            CLog.e(TAG, "Vehicle's List size is 0/null from backend" );
        }
    }

    /**
     * MileagePlansManager subscribes to vehicle, trip list and auth state updates from bus
     */
    private class Subscriber{
        public Subscriber(){
            //empty constructor
        }

        @Subscribe
        public void onVehiclesResponse(Vehicles vehicles){
            // Cached vehicle responses count as successful, so a cached list also starts a fetch.
            boolean isSuccess = vehicles.isSuccess || vehicles.isCached();
            if (!isSuccess){
                CLog.e(TAG, " User vehicle response is unsuccessful onVehiclesResponse");
                return;
            }
            getVehiclesResponseOnSuccess(vehicles);
        }

        @Subscribe
        public void onTripListChanged(TripList tripList) {
            // A refetch happens only when the trip list has entries and vehicles are already
            // cached.
            if (tripList != null && ((tripList.trips != null && tripList.trips.size() > 0))) {
                if (mCachedVehicles.size() > 0) {
                    getAllMileagePlans(mCachedVehicles);
                }else {//no vehicles response
                    CLog.i(TAG, null, "onTripListChanged(...) for mileage plans but vehicle size is 0.", null);
                }
            }
        }

        @Subscribe
        public void onAuthStateChange(AuthStateChange authStateChange) {
            // set user vehicles to empty if deregister occurs
            if (authStateChange == AuthStateChange.DEREGISTERED) {
                // Only the in-memory plans and vehicles are cleared. mileage_data.json and the
                // stored names remain, and subscribers are not notified.
                synchronized (MAP_LOCK) {
                    mUserVehiclePlans.clear();
                }
                mCachedVehicles.clear();
            }
        }
    }

    /**
     * Once the response is returned from the server we extract the required data from the response
     * & update the field mUserVehiclePlans and the cache layer.
     *
     * @param vehicleDataString Input response string
     */
    private void updateUserDrivingPlans(String vehicleDataString, long vehicleId) {
        ResultSegment<VehicleDrivingPlan> segment = mGson.fromJson(vehicleDataString, DRIVING_PLANS_TYPE);
        List<VehicleDrivingPlan> tempList = segment.results ;
        synchronized (MAP_LOCK) {
            // The vehicle's previous list is replaced, not merged.
            mUserVehiclePlans.put(vehicleId, tempList);
        }
        // The vehicle is marked as answered only after the map holds its plans, so a notified
        // subscriber can read them.
        markResponded(vehicleId);
        updateCacheLayer();
    }

    private void updateCacheLayer() {
        String jsonString;
        // The map is serialized under the lock and written to disk outside it.
        synchronized (MAP_LOCK) {
            jsonString = mGson.toJson(mUserVehiclePlans);
        }
        if (!TextUtils.isEmpty(jsonString)) {
            DataCacheManager dataCacheManager = DataCacheManager.getDataCacheManagerInstance(mContext);
            dataCacheManager.saveJsonData(jsonString, "mileage_data.json");
        } else {
            CLog.d(TAG, "updateCacheLayer: data string in empty or null" );
        }
    }

    /**
     * Null entries are skipped. Subscribers run on the calling thread, which after a backend round
     * is the thread that delivered the last response.
     */
    private void updateAllSubscribers() {
        //when dataset changes update all subscribers
        for (int i=0;i<mDataSubscribers.size();i++){
            DataSubscriber subscriber = mDataSubscribers.get(i);
            if (subscriber!=null) {
                subscriber.onDataChanged();
            }
        }
    }

    public void loadCachedData(Model model) {
        DataCacheManager dataCacheManager = DataCacheManager.getDataCacheManagerInstance(mContext);
        String dataString = dataCacheManager.readJsonData("mileage_data.json");
        // With no cached file, neither the map nor the linked vehicles are loaded. putAll merges
        // the cached entries into whatever the map already holds.
        if (!TextUtils.isEmpty(dataString)) {
            Map<Long, List<VehicleDrivingPlan>> newVehicle = mGson.fromJson(dataString, VEHICLE_ID_DRIVING_PLANS_LIST_TYPE);
            synchronized (MAP_LOCK){
                mUserVehiclePlans.putAll(newVehicle);
            }
            loadCachedVehicleData(model);
        }
    }

    public void loadCachedVehicleData(Model model){
        // No vehicle request is made for unauthenticated users.
        boolean isAuthenticated = model.isAuthenticated();
        if (!isAuthenticated){
            CLog.e(TAG, " Request vehicle info using BUS ignored as user is un authenticated" );
            return;
        }
        model.getVehicleTagsManager().loadLinkedVehicles();
        CLog.v(TAG, " Requesting cached vehicle info using loadLinkedVehicles()" );
    }

    /**
     * Tries the nickname, then "make model", then vehicleId. For example, an empty nickname with
     * make A and model B gives "A B".
     */
    public String getVehicleName(Vehicle vehicle) {
        String name;
        if (!TextUtils.isEmpty(vehicle.nickname)){
            name = vehicle.nickname;
        }else if(vehicle.make !=null && vehicle.model!=null){
            name = vehicle.make + " " + vehicle.model;
        }else {
            name = vehicle.vehicleId;
        }
        return name;
    }

    /**
     * Returns the backing list itself, so callers see later changes made by the bus handlers.
     */
    public synchronized List<Vehicle> getUserVehicles() {
        return mCachedVehicles;
    }

    /**
     * Reads the names saved by getAllMileagePlans. An unknown id, or an IllegalArgumentException
     * from Sp.get(), gives "Vehicle".
     */
    public String getVehicleNameById(Long vehicleId){
        try {
            return Sp.get().getString(String.valueOf(vehicleId), "Vehicle");
        }catch (IllegalArgumentException e){
            CLog.e(TAG, "SP not initialized and hence caught. This was expected at this point", e);
            return "Vehicle";
        }
    }
}
