/*
 * Callback that is handed a JSONObject through onDataCommunicated.
 */
package com.dralelix.helper

import org.json.JSONObject

interface Communicator {
    fun onDataCommunicated(jsonObject: JSONObject)
}
