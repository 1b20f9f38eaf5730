/*
 * Gives callers vehicle tag linking and vehicle data operations. Linking calls are forwarded to
 * one VehicleTagLinker created on first use. Data calls go to VehicleDb and report back in one of
 * three ways: through a network callback wrapped in BusResponseObserver, through posts on
 * BusProvider.bus, or through an RxJava observer. The list and location queries call
 * prepareVehicleDb before querying.
 */
package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.UpsertVehicleResponse;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleLocations;
import com.talvario.sdk.types.VehicleTagLinkingListener;
import com.talvario.sdk.types.Vehicles;

import app.text.TextHelper;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class VehicleTagsManager extends AbstractManager {

    public VehicleTagLinker tagLinker;
    /**
     * Field initialisers run after super(model) returns, so VehicleDb.get receives the context as
     * the superclass constructor left it.
     */
    public final VehicleDb vehicleDb = VehicleDb.get(context);

    public VehicleTagsManager(Model model) {
        super(model);
    }

    /**
     * Synchronized so that concurrent first calls share one linker instead of each creating their
     * own.
     */
    private synchronized VehicleTagLinker getTagLinker() {
        if (tagLinker == null) {
            tagLinker = new VehicleTagLinker(getModel().getContext());
        }
        return tagLinker;
    }

    public void beginLinkingTag(VehicleTagLinkingListener listener, Long uniqueTag) {
        getTagLinker().beginLinkingTag(listener, uniqueTag);
    }

    public void confirmLinkingTag() {
        getTagLinker().confirmLinkingTag();
    }

    @Override
    public void onStop() {
        super.onStop();
        CLog.v("VehicleTagsManager", "onStop");
    }

    public void finishLinkingTag() {
        getTagLinker().finishLinkingTag();
    }

    @Deprecated
    public void getTagsLinkState(TagsLinkStateRequest request, final QueuedNetworkCallback<TagsLinkStateResponse> networkCallback) {
        vehicleDb.getTagLinkState(request, new BusResponseObserver("GetTagsLinkStateTask", new TagsLinkStateResponse(), networkCallback));
    }

    public void indicateLinkingTag(boolean reconfirm, boolean inCar) {
        getTagLinker().indicateLinkingTag(reconfirm, inCar);
    }

    @Deprecated
    public void loadLinkedVehicles() {
        // Passes a null callback, so results are only posted on the bus.
        loadLinkedVehicles(null);
    }

    @Deprecated
    public void pullVehicleLocations(Delay delay, final QueuedNetworkCallback<VehicleLocations> networkCallback) {
        prepareVehicleDb();
        // Results reach the caller's network callback through BusResponseObserver.
        vehicleDb.getVehicleLocations(new BusResponseObserver("GetVehicleLocationsTask", new VehicleLocations(), networkCallback));
    }

    @Deprecated
    public void pullVehicles(Delay delay, final QueuedNetworkCallback<Vehicles> networkCallback) {
        CLog.v("VehicleTagsManager", "pullVehicles");
        prepareVehicleDb();
        vehicleDb.getVehicles(new BusResponseObserver("GetVehiclesTask", new Vehicles(), networkCallback));
    }

    @Deprecated
    public void searchVehicles(Map<String, String> map, Observer<Vehicles> subscriber) {
        // the caller's observer updates its screen: the results reach it on the main thread
        PublishSubject<Vehicles> results = PublishSubject.create();
        // The subscription must come before the subject is handed to VehicleDb, because a
        // PublishSubject does not replay and a result emitted earlier would be lost.
        results.observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
        vehicleDb.searchVehicles(map, results);
    }

    @Deprecated
    public void upsertVehicle(final Vehicle vehicle) {
        TextHelper.logVerboseObject("upsertVehicle ", vehicle, "VehicleTagsManager");

        vehicleDb.putVehicle(vehicle, new OnNextObserver<Vehicles>() {
            @Override
            public void onNext(Vehicles vehicles) {
                UpsertVehicleResponse resp = new UpsertVehicleResponse(vehicles.vehicles);
                // Success is reported as HTTP 200 together with the returned vehicle list.
                resp.isSuccess = true;
                resp.httpCode = 200;
                BusProvider.bus.post(resp);
            }

            @Override
            public void onError(Throwable t) {
                UpsertVehicleResponse resp = new UpsertVehicleResponse(null);
                // A server error carries its own status and is kept as errorResult. Failures that
                // are neither a server error nor an IOException keep the response's constructor
                // defaults.
                if (t instanceof AppServerResponseException) {
                    AppServerResponseException ex = (AppServerResponseException) t;
                    resp.httpCode = ex.httpCode;
                    resp.errorResult = ex;
                    resp.isSuccess = false;
                } else if (t instanceof IOException) {
                    // network failure, no HTTP status available
                    resp.httpCode = -1;
                }
                // A response is posted on both the success and error paths, so bus listeners hear
                // back whether the upsert worked or not.
                BusProvider.bus.post(resp);
            }
        });
    }

    /**
     * Links by vehicle id; this and the other overloads share the one lazily created linker.
     */
    public void beginLinkingTag(VehicleTagLinkingListener listener, Long uniqueTag, String vehicleID) {
        getTagLinker().beginLinkingTag(listener, uniqueTag, vehicleID);
    }

    @Deprecated
    public void loadLinkedVehicles(final Callback<Vehicles> callback) {
        prepareVehicleDb();
        vehicleDb.getCachedVehicles(new OnNextObserver<List<Vehicle>>() {
            @Override
            public void onNext(List<Vehicle> vehicles) {
                Vehicles v = new Vehicles(vehicles);
                BusProvider.bus.post(v);
                // The result is posted to the bus first and then handed to the callback, which is
                // null when reached through the no-argument overload.
                invokeCallback(callback, v);
            }
        });
    }

    public void beginLinkingTag(VehicleTagLinkingListener listener, Vehicle vehicle) {
        // Forwards the Vehicle object with null as the third argument.
        getTagLinker().beginLinkingTag(listener, vehicle, null);
    }
}
