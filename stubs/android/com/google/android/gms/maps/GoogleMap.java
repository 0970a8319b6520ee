/*
 * Stand-in for a Google Maps map (a renderer): keeps its markers, camera and listeners, and
 * calls the map-loaded callback once the fragment's view exists.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraUpdate mCamera;
    private boolean mMyLocationEnabled;
    private OnMapLoadedCallback mMapLoadedCallback;
    private OnMyLocationChangeListener mMyLocationChangeListener;
    private View mView;

    void onViewCreated(View view) {
        mView = view;
        loaded();
    }

    private void loaded() {
        if (mView != null && mMapLoadedCallback != null) {
            final OnMapLoadedCallback callback = mMapLoadedCallback;
            mMapLoadedCallback = null;
            mView.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mMapLoadedCallback = callback;
        loaded();
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        // Stored but never called; the library calls it as the device's location changes while
        // my-location is on.
        mMyLocationChangeListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
    }

    /**
     * No animation: the camera is set at once, as moveCamera does.
     */
    public void animateCamera(CameraUpdate update) {
        mCamera = update;
    }

    public CameraUpdate getCamera() {
        return mCamera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public void clear() {
        mMarkers.clear();
    }
}
