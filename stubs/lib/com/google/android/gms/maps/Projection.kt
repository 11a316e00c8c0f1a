// Stand-in for com.google.android.gms.maps.Projection (Google Maps, play-services-maps): turns a LatLng into
// a pixel of the stand-in map's view (Web Mercator, 256 px world at zoom 0), for the camera it was taken at.
package com.google.android.gms.maps

import android.graphics.Point
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sinh

class Projection internal constructor(private val camera: CameraPosition, private val mapView: View) {
    fun toScreenLocation(location: LatLng): Point {
        val scale = worldSize(camera.zoom)
        val x = (mercatorX(location.longitude) - mercatorX(camera.target.longitude)) * scale + mapView.width / 2.0
        val y = (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * scale + mapView.height / 2.0
        return Point(x.roundToInt(), y.roundToInt())
    }
}

// Web Mercator on a unit square: x from 0 (180 W) to 1 (180 E), y from 0 (north) to 1 (south).
internal fun worldSize(zoom: Float): Double = 256.0 * 2.0.pow(zoom.toDouble())

internal fun mercatorX(longitude: Double): Double = (longitude + 180.0) / 360.0

internal fun mercatorY(latitude: Double): Double {
    // Clamped at 85 degrees, which is short of the 85.0511 degree Web Mercator edge that Google
    // Maps uses, so points between the two land on the clamp line.
    val s = sin(latitude.coerceIn(-85.0, 85.0) * PI / 180.0)
    return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
}

internal fun fromMercator(x: Double, y: Double): LatLng =
    LatLng(atan(sinh(PI * (1 - 2 * y))) * 180.0 / PI, x * 360.0 - 180.0)
