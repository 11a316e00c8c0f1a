/*
 * Reads and writes the shared locationUpdate in Constant.App, and set throws NullPointerException
 * on a null argument because of the !! operator.
 */
package com.dralelix.ini

import com.dralelix.actions.LocationUpdate
import com.dralelix.ini.Constant.App.locationUpdate

class LocationUpdateAccessor {
    fun get(): LocationUpdate? {
        return locationUpdate
    }

    fun set(locationUpdate: LocationUpdate?) {
        Constant.App.locationUpdate = locationUpdate!!
    }
}
