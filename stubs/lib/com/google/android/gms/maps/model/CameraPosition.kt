// Stand-in for com.google.android.gms.maps.model.CameraPosition (Google Maps, play-services-maps): where
// the map's camera looks (target) and how far in it is zoomed.
package com.google.android.gms.maps.model

/**
 * Google Maps' CameraPosition also has tilt and bearing; this one has neither.
 */
class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float)
