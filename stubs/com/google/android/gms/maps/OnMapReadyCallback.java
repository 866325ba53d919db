// Stand-in for Google Play services' OnMapReadyCallback: called when a MapFragment's map is
// ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
