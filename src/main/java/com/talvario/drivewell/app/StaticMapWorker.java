/*
 * Turns queued static map requests into map images on a background thread, one request at a time.
 * Each request taken from the activity's queue gets a fresh disposable handed to its observer. Its
 * waypoints are read and its bounds and trace are built on this thread, and it is then drawn on
 * the activity's shared hidden map through the main-thread handler. The worker blocks on a
 * one-count latch until the latch is released (the loaded callback is given it) or the timeout
 * passes, so requests never overlap on the shared map. Interrupting the thread ends the loop.
 */
package com.talvario.drivewell.app;

import android.graphics.Bitmap;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Holds no state of its own beyond the activity; the queue, hidden map, handler and timeouts all
 * come from TabActivity.
 */
public class StaticMapWorker extends Thread {
    public final TabActivity activity;

    public StaticMapWorker(TabActivity tabActivity) {
        this.activity = tabActivity;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // take blocks while the queue is empty; an interrupt here goes straight to the
                // outer catch and ends the thread.
                TabActivity.MapRequest request = activity.mStaticMapQueue.take();
                final Observer<Bitmap> resultObserver = request.getResultObserver();

                // Created per request and passed to onSubscribe on this thread before any work
                // starts, so the observer can cancel early; every later delivery below checks
                // isDisposed first.
                final Disposable disposable = new StaticMapRequestDisposable(this);

                resultObserver.onSubscribe(disposable);
                final String tag = request.getTag();
                final LatLng start = new LatLng(request.getStart().lat, request.getStart().lon);
                final LatLng end = new LatLng(request.getEnd().lat, request.getEnd().lon);
                final String driveId = request.getDriveId();
                CLog.d(tag, "Seeking static map for drive id: " + driveId);

                try {
                    // Read on this thread. A failure here or while building bounds ends in the
                    // last catch below, which logs and reports the error.
                    List<com.talvario.sdk.types.LatLng> waypoints = request.getWaypoints();
                    final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                    final PolylineOptions currentUserhistoryTrace = new PolylineOptions();
                    currentUserhistoryTrace.color(activity.getResources().getColor(R.color.app_black));
                    currentUserhistoryTrace.width(2);

                    // Each waypoint goes into both the bounds and the trace, converted from the
                    // SDK type (lat, lng) to the Maps type. With an empty list nothing is included
                    // and build() throws IllegalStateException, which the last catch turns into an
                    // error for the observer.
                    for (com.talvario.sdk.types.LatLng newpoint : waypoints) {
                        final LatLng tempLatLng = new LatLng(newpoint.lat, newpoint.lng);
                        boundsBuilder.include(tempLatLng);
                        currentUserhistoryTrace.add(tempLatLng);
                    }

                    final LatLngBounds bounds = boundsBuilder.build();

                    // One count: the worker only needs to know that this request's drawing has
                    // finished or failed.
                    final CountDownLatch latch = new CountDownLatch(1);

                    // A GoogleMap may only be touched on the main thread, so all drawing is posted
                    // through the activity's handler while this thread waits.
                    activity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CLog.d(tag, "Updating map for drive id: " + driveId);
                                // The hidden map is reused for every request, so the previous
                                // drive's markers and trace are removed first.
                                activity.mHiddenMapForStatic.clear();
                                MarkerOptions startMarker = new MarkerOptions();
                                startMarker.position(start);
                                startMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_start_static));
                                activity.mHiddenMapForStatic.addMarker(startMarker);
                                MarkerOptions endMarker = new MarkerOptions();
                                endMarker.position(end);
                                endMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_end_static));
                                activity.mHiddenMapForStatic.addMarker(endMarker);
                                activity.mHiddenMapForStatic.addPolyline(currentUserhistoryTrace);
                                // Fits the camera to the waypoint bounds with
                                // STATIC_MAP_PADDING_PX on each side; the start and end markers
                                // are not part of the bounds.
                                activity.mHiddenMapForStatic.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, TabActivity.STATIC_MAP_PADDING_PX));

                                // Replaces the previous request's loaded callback; the new one
                                // receives this request's latch, observer and disposable.
                                activity.mHiddenMapForStatic.setOnMapLoadedCallback(new StaticMapLoadedCallback(StaticMapWorker.this, disposable,
                                        resultObserver, driveId, tag, latch));
                            } catch (Throwable e) {
                                CLog.e(tag, "Error getting snapshot for drive id: " + driveId, e);
                                // Released before reporting, so the waiting worker moves on at
                                // once instead of sitting out the full timeout.
                                latch.countDown();
                                if (!disposable.isDisposed()) {
                                    resultObserver.onError(e);
                                }
                            }
                        }
                    });

                    // On timeout the pending loaded callback is removed on the main thread, before
                    // the next request is drawn, and the request gets an error.
                    if (!latch.await(TabActivity.STATIC_MAP_PROCESS_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        activity.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked on the main thread, so a latch released after the wait
                                // ended but before this runnable ran is left alone and no second
                                // result is sent.
                                if (latch.getCount() > 0) {
                                    activity.mHiddenMapForStatic.setOnMapLoadedCallback(null);
                                    latch.countDown();
                                    if (!disposable.isDisposed()) {
                                        resultObserver.onError(new TimeoutException("Static map timed out for drive id: " + driveId));
                                    }
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // This catch must come before the Throwable catch, which would otherwise
                    // swallow an interrupt from the wait; rethrowing lets the outer catch stop the
                    // loop.
                    throw e;
                } catch (Throwable e) {
                    CLog.w(tag, "Error retrieving static map for drive id: " + driveId + ": \n" + e.toString(), null);
                    // delivered on the main thread, like every other result: observers touch views
                    activity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!disposable.isDisposed()) {
                                resultObserver.onError(e);
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                // Leaving the loop is the only exit; onDestroy and startStaticMapThread reach it
                // by interrupting this thread.
                break;
            }
        }
        CLog.i(TabActivity.TAG, null, "Exiting static map thread", null);
    }
}
