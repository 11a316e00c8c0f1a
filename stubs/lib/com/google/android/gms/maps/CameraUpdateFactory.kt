// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps, play-services-maps): the
// camera moves the map screens make.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

object CameraUpdateFactory {
    /** Looks at [latLng], keeping the zoom. */
    @JvmStatic
    fun newLatLng(latLng: LatLng): CameraUpdate =
        CameraUpdate(false) { current, _, _ -> CameraPosition(latLng, current.zoom) }

    /** Centres [bounds] and zooms in as far as they still fit, [padding] pixels from each edge. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate =
        CameraUpdate(true) { _, width, height ->
            val west = mercatorX(bounds.southwest.longitude)
            val east = mercatorX(bounds.northeast.longitude)
            val north = mercatorY(bounds.northeast.latitude)
            val south = mercatorY(bounds.southwest.latitude)
            val fitWidth = max(width - 2 * padding, 1) / (256.0 * (east - west))
            val fitHeight = max(height - 2 * padding, 1) / (256.0 * (south - north))
            // A box of no size (both corners the same) gives the largest zoom.
            val zoom = (ln(min(fitWidth, fitHeight)) / ln(2.0)).coerceIn(MIN_ZOOM, MAX_ZOOM)
            CameraPosition(fromMercator((west + east) / 2, (north + south) / 2), zoom.toFloat())
        }

    private const val MIN_ZOOM = 0.0
    private const val MAX_ZOOM = 21.0
}
