// Stand-in for com.akexorcist.googledirection.model.Coordination (Google Direction Library): one point.
package com.akexorcist.googledirection.model

import com.google.android.gms.maps.model.LatLng

class Coordination internal constructor(val coordination: LatLng)
