// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps, play-services-maps): told when
// the stand-in map of a SupportMapFragment can be used.
package com.google.android.gms.maps

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
