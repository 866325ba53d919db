// Stand-in for Google Play services' MapFragment: maps are drawn by a renderer that is not
// here, so this is a plain framework Fragment with no drawing. It hands its GoogleMap, which
// keeps its markers and camera position, to getMapAsync callbacks later on the main thread.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public MapFragment() {
    }

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * No main-thread check here, unlike the real one.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
