// Stand-in for com.amalbit.trail.Route (the "trail" route animation library): a line of points shown on a
// RouteOverlayView from create() until remove().
package com.amalbit.trail

import android.graphics.Color
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class Route private constructor(
    private val overlay: RouteOverlayView,
    internal val points: List<LatLng>,
    internal val bottomColor: Int,
    internal val topColor: Int
) {
    fun remove() {
        overlay.routes.remove(this)
        overlay.invalidate()
    }

    class Builder(private val overlay: RouteOverlayView) {
        private var projection: Projection? = null
        private var points: List<LatLng> = emptyList()
        private var bottomColor = Color.BLACK
        private var topColor = Color.GRAY

        /** Only RouteType.PATH exists. */
        fun setRouteType(routeType: RouteOverlayView.RouteType): Builder = this

        /** Not needed: the projection carries the camera. */
        fun setCameraPosition(cameraPosition: CameraPosition): Builder = this

        fun setProjection(projection: Projection): Builder {
            this.projection = projection
            return this
        }

        fun setLatLngs(latLngs: List<LatLng>): Builder {
            points = ArrayList(latLngs)
            return this
        }

        fun setBottomLayerColor(color: Int): Builder {
            bottomColor = color
            return this
        }

        fun setTopLayerColor(color: Int): Builder {
            topColor = color
            return this
        }

        fun create(): Route {
            val route = Route(overlay, points, bottomColor, topColor)
            projection?.let { overlay.projection = it }
            overlay.routes.add(route)
            overlay.invalidate()
            return route
        }
    }
}
