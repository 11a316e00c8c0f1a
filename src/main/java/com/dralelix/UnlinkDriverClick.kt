/*
 * Asks the server to unlink the driver from the long-pressed truck, which is identified by its
 * data id.
 */
package com.dralelix

import com.dralelix.helper.AlertClick
import com.dralelix.ini.Constant
import org.json.JSONObject

class UnlinkDriverClick(val longClick: LongClickAlert): AlertClick{
    override fun onClicked() {
        Constant.App.pushDataToServer(longClick.truckClick.dashboard,"trucks/${longClick.data.getString("id")}/unlink-driver", JSONObject(), UnlinkDriverFetchEvents(this))
    }
}
