// Stand-in for com.akexorcist.googledirection.util.DirectionConverter (Google Direction Library): turns a
// leg's points into PolylineOptions. The stand-in PolylineOptions keeps only the points.
package com.akexorcist.googledirection.util

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions

object DirectionConverter {
    @JvmStatic
    fun createPolyline(context: Context, locationList: ArrayList<LatLng>, width: Int, color: Int): PolylineOptions {
        // width and color are ignored here, whereas the library also sets both on the polyline it
        // returns.
        val polyline = PolylineOptions()
        polyline.points.addAll(locationList)
        return polyline
    }
}
