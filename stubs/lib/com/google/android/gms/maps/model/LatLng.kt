// Stand-in for com.google.android.gms.maps.model.LatLng (Google Maps, play-services-maps): a point by
// latitude and longitude in degrees.
package com.google.android.gms.maps.model

/**
 * Google Maps clamps latitude to ±90 and wraps longitude into -180..180; this keeps both as given.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
