// Part of the Google Maps stand-in (com.google.android.gms.maps, play-services-maps): the view of a
// SupportMapFragment. It draws a plain background and the map's markers (their icon, or a red dot) where
// the camera puts them.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

internal class MapSurface(context: Context) : View(context) {
    val map = GoogleMap(this)
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    init {
        setBackgroundColor(Color.rgb(232, 230, 225))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) map.onSizeKnown()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val projection = map.projection
        val radius = 8 * resources.displayMetrics.density
        for (marker in map.markers) {
            val at = projection.toScreenLocation(marker.position)
            val bitmap = marker.icon?.bitmap
            if (bitmap != null) {
                // The icon's bottom centre sits on the position.
                canvas.drawBitmap(bitmap, at.x - bitmap.width / 2f, at.y - bitmap.height.toFloat(), null)
            } else {
                canvas.drawCircle(at.x.toFloat(), at.y - radius, radius, dotPaint)
                canvas.drawCircle(at.x.toFloat(), at.y - radius, radius, edgePaint)
            }
        }
    }
}
