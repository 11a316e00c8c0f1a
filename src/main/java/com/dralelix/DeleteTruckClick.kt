/*
 * Starts deleting the long-pressed truck on the server, showing a loading message first.
 */
package com.dralelix

import com.dralelix.helper.AlertClick
import com.dralelix.ini.Constant
import org.json.JSONObject

class DeleteTruckClick(val longClick: LongClickAlert): AlertClick {
    override fun onClicked() {
        Constant.App.showLoading("Please Wait deleting ...")
        // The truck id comes from the long-pressed row's data, and the body is an empty JSON
        // object.
        Constant.App.pushDataToServer(longClick.truckClick.dashboard,"trucks/${longClick.data.getString("id")}/delete", JSONObject(), DeleteTruckFetchEvents(this))
    }
}
