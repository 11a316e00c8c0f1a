// Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Maps, play-services-maps): the
// points of a line. The app only reads the points back (the route overlay draws them), so width and
// colour are not kept.
package com.google.android.gms.maps.model

class PolylineOptions {
    val points: MutableList<LatLng> = ArrayList()
}
