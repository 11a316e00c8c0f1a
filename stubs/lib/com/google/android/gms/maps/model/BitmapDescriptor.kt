// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps, play-services-maps): the
// picture a marker is drawn with.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(internal val bitmap: Bitmap)
