/*
 * Bridges device-state streams from AnomalyListener onto the event bus while the manager is
 * started. onStart creates one observer for each of six kinds of state and subscribes it; every
 * emitted state is shown as a toast, logged and posted to BusProvider.bus. onStop disposes each
 * subscription, which depends on onStart having run first, since the observer fields stay null
 * until then.
 */
package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Device;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class DeviceStateManager extends AbstractManager {
    private static final String TAG = "DeviceStateManager";

    /**
     * Public and null until onStart, which replaces them with fresh observers on each start.
     */
    public StateObserver<Device.NetworkState> networkStateObserver = null;
    public StateObserver<Device.GPSProviderChange> gpsProviderObserver = null;
    public StateObserver<Device.NetlocProviderChange> netlocProviderObserver = null;
    public StateObserver<Device.WiFiState> wifiStateObserver = null;
    public StateObserver<Device.BluetoothState> bluetoothStateObserver = null;
    public StateObserver<Device.LocationPermissionState> gpsPermissionObserver = null;

    public DeviceStateManager(Model model) {
        super(model);
    }

    @Override
    public void onStart() {
        super.onStart();

        networkStateObserver = new StateObserver<>();
        gpsProviderObserver = new StateObserver<>();
        netlocProviderObserver = new StateObserver<>();
        wifiStateObserver = new StateObserver<>();
        bluetoothStateObserver = new StateObserver<>();
        gpsPermissionObserver = new StateObserver<>();

        AnomalyListener.get(context).subscribeToNetworkState(networkStateObserver);
        AnomalyListener.get(context).subscribeToGPSProviderChanges(gpsProviderObserver);
        AnomalyListener.get(context).subscribeToNetlocProviderChanges(netlocProviderObserver);
        AnomalyListener.get(context).subscribeToWiFiState(wifiStateObserver);
        AnomalyListener.get(context).subscribeToBluetoothState(bluetoothStateObserver);
        AnomalyListener.get(context).subscribeToGPSPermissionState(gpsPermissionObserver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Each dispose needs the observer to have received onSubscribe, since its disposable
        // starts as null.
        networkStateObserver.dispose();
        gpsProviderObserver.dispose();
        netlocProviderObserver.dispose();
        wifiStateObserver.dispose();
        bluetoothStateObserver.dispose();
        gpsPermissionObserver.dispose();
    }

    /**
     * An inner class rather than a static one, so it can reach the manager's model for toasts.
     */
    private class StateObserver<T extends Device.DeviceStateChange> implements Observer<T> {
        public Disposable disposable = null;

        // keep the subscription so it can be disposed later
        @Override
        public void onSubscribe(Disposable disposable){
            this.disposable = disposable;
        }

        // publish all device state changes to the bus
        @Override
        public void onNext(T state){
            model.toast(TAG, state.toString(), 1);
            CLog.i(TAG, null, "Received " + state.getDeviceStateType() + " change: " + state.toString(), null);
            BusProvider.bus.post(state);
        }

        @Override
        public void onError(Throwable t){
            // Errors are only logged; under the Observer contract the stream then emits nothing
            // further.
            CLog.e(TAG, "device state observer", t);
        }

        @Override
        public void onComplete(){}

        public void dispose() {
            // Guards against disposing a subscription that has already been disposed.
            if(!disposable.isDisposed()){
                disposable.dispose();
            }
        }
    }
}
