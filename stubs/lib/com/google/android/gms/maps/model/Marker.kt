// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps, play-services-maps): a marker shown
// on the stand-in map until it is removed.
package com.google.android.gms.maps.model

class Marker internal constructor(
    internal val position: LatLng,
    internal val title: String?,
    internal val snippet: String?,
    internal val icon: BitmapDescriptor?,
    private val onRemove: (Marker) -> Unit
) {
    fun remove() {
        onRemove(this)
    }
}
