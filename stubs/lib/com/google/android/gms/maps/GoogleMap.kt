// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps, play-services-maps; the real one only
// works through Google Play services): keeps the markers and the camera of a SupportMapFragment's view,
// which draws them. Camera moves take effect at once and then tell the camera-move listener.
package com.google.android.gms.maps

import android.Manifest
import android.content.pm.PackageManager
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor(private val mapView: MapSurface) {
    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    val uiSettings: UiSettings = UiSettings()

    /** Kept only: the stand-in has no location dot. Turning it on needs a location permission. */
    var isMyLocationEnabled: Boolean = false
        set(value) {
            if (value && listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .none { mapView.context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                throw SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
            }
            field = value
        }

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set

    /** The projection for the camera as it is now. */
    val projection: Projection
        get() = Projection(cameraPosition, mapView)

    internal val markers = ArrayList<Marker>()
    private var cameraMoveListener: OnCameraMoveListener? = null
    private var waitingUpdate: CameraUpdate? = null

    fun addMarker(options: MarkerOptions): Marker {
        val position = requireNotNull(options.markerPosition) { "MarkerOptions has no position" }
        val marker = Marker(position, options.markerTitle, options.markerSnippet, options.markerIcon) {
            markers.remove(it)
            mapView.invalidate()
        }
        markers.add(marker)
        mapView.invalidate()
        return marker
    }

    /**
     * Google Maps animates over time and calls the move listener many times along the way. Here
     * the camera jumps with one call. An update that needs the view's size, made before layout,
     * waits (a later one replaces it), where Google Maps throws IllegalStateException for a bounds
     * update before layout.
     */
    fun animateCamera(update: CameraUpdate) {
        // A move that needs the view's size waits until the view has been laid out.
        if (update.needsSize && (mapView.width == 0 || mapView.height == 0)) {
            waitingUpdate = update
            return
        }
        move(update)
    }

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        cameraMoveListener = listener
    }

    internal fun onSizeKnown() {
        val update = waitingUpdate ?: return
        waitingUpdate = null
        move(update)
    }

    private fun move(update: CameraUpdate) {
        cameraPosition = update.move(cameraPosition, mapView.width, mapView.height)
        mapView.invalidate()
        cameraMoveListener?.onCameraMove()
    }
}
