// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Maps,
// play-services-maps): makes a marker picture from a Bitmap.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

object BitmapDescriptorFactory {
    /**
     * Google Maps needs a ready map or MapsInitializer before this call; this works at any time.
     */
    @JvmStatic
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image)
}
