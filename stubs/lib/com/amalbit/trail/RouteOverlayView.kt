// Stand-in for com.amalbit.trail.RouteOverlayView (the "trail" route animation library): a view laid over
// the map (same bounds as the map's view) that draws each Route's points as a line, a wide bottom layer
// with a narrower top layer on it, through the map's latest projection. Not animated.
package com.amalbit.trail

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.CameraPosition

class RouteOverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    enum class RouteType { PATH }

    internal val routes = ArrayList<Route>()
    internal var projection: Projection? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    /** Redraws the routes for the camera the map has moved to. */
    fun onCameraMove(projection: Projection, cameraPosition: CameraPosition) {
        this.projection = projection
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val projection = projection ?: return
        val density = resources.displayMetrics.density
        for (route in routes) {
            if (route.points.size < 2) continue
            val path = Path()
            route.points.forEachIndexed { i, latLng ->
                val p = projection.toScreenLocation(latLng)
                if (i == 0) path.moveTo(p.x.toFloat(), p.y.toFloat()) else path.lineTo(p.x.toFloat(), p.y.toFloat())
            }
            paint.color = route.bottomColor
            paint.strokeWidth = 6 * density
            canvas.drawPath(path, paint)
            paint.color = route.topColor
            paint.strokeWidth = 3 * density
            canvas.drawPath(path, paint)
        }
    }
}
