// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps, play-services-maps): a camera move
// that GoogleMap.animateCamera applies. Some moves need the map view's size (in pixels) to be known.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(
    internal val needsSize: Boolean,
    internal val move: (current: CameraPosition, width: Int, height: Int) -> CameraPosition
)
