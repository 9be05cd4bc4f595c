// Stand-in for Google Maps' OnMapReadyCallback (Google's maps library lives in Google Play services).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
