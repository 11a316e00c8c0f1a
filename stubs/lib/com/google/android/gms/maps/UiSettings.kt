// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps, play-services-maps): the gesture
// switches the map screens set. The stand-in map has no gestures, so they are only kept. Both call forms
// the app uses exist: the property (isScrollGesturesEnabled = false) and the setter call
// (setScrollGesturesEnabled(false)).
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isScrollGesturesEnabled: Boolean = true
        @JvmName("assignScrollGesturesEnabled") set
    var isZoomGesturesEnabled: Boolean = true
        @JvmName("assignZoomGesturesEnabled") set
    var isRotateGesturesEnabled: Boolean = true
        @JvmName("assignRotateGesturesEnabled") set

    fun setScrollGesturesEnabled(enabled: Boolean) {
        isScrollGesturesEnabled = enabled
    }

    fun setZoomGesturesEnabled(enabled: Boolean) {
        isZoomGesturesEnabled = enabled
    }

    fun setRotateGesturesEnabled(enabled: Boolean) {
        isRotateGesturesEnabled = enabled
    }
}
