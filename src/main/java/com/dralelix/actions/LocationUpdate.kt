/*
 * Receives every GPSTrack fix, but only while Constant.App.locationUpdate is set.
 */
package com.dralelix.actions

/**
 * Told of every new position of the device, the longitude first.
 */
interface LocationUpdate {
    fun onLocationChange(longitude: Double, latitude: Double)
}
