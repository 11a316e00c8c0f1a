package com.dralelix.actions

/**
 * Told of every new position of the device. DriverDelivery builds LatLng(longitude, latitude) from
 * it, so the sender passes the latitude first.
 */
interface LocationUpdate {
    fun onLocationChange(longitude: Double, latitude: Double)
}
