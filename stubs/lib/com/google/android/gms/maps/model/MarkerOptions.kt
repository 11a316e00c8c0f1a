// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps, play-services-maps): what a
// marker will look like; GoogleMap.addMarker copies the values, so one MarkerOptions can be reused.
package com.google.android.gms.maps.model

class MarkerOptions {
    internal var markerPosition: LatLng? = null
    internal var markerTitle: String? = null
    internal var markerSnippet: String? = null
    internal var markerIcon: BitmapDescriptor? = null

    fun position(latLng: LatLng): MarkerOptions {
        markerPosition = latLng
        return this
    }

    fun title(title: String?): MarkerOptions {
        markerTitle = title
        return this
    }

    fun snippet(snippet: String?): MarkerOptions {
        markerSnippet = snippet
        return this
    }

    fun icon(icon: BitmapDescriptor?): MarkerOptions {
        markerIcon = icon
        return this
    }
}
