/*
 * Stand-in for the Google Maps fragment (a renderer). It shows an empty view and hands out one
 * GoogleMap, which keeps its markers, camera and listeners and calls its map-loaded callback once
 * the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    /**
     * Never null here, even before the view exists; the library's can return null until the map is
     * ready.
     */
    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMap.onViewCreated(view);
    }
}
