// Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Maps, play-services-maps): the box
// between a south-west and a north-east corner.
package com.google.android.gms.maps.model

/**
 * Google Maps throws IllegalArgumentException when the southwest latitude is above the northeast
 * one; this checks nothing.
 */
class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng)
