// Stand-in for com.akexorcist.googledirection.model.Leg (Google Direction Library): the points of one leg
// of a route, in order.
package com.akexorcist.googledirection.model

import com.google.android.gms.maps.model.LatLng

class Leg internal constructor(val directionPoint: ArrayList<LatLng>)
