/*
 * Sends the popup's choices as a one-item materials array to suppliers/materials, and
 * SupplyFetchEvents handles the reply.
 */
package com.dralelix

import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.dralelix.helper.Alert
import com.dralelix.ini.Constant
import org.json.JSONArray
import org.json.JSONObject

class SupplyUpdateClickListener(val communicator: SupplyCommunicator, private val viewSupply: View, val alert: Alert): View.OnClickListener{
    override fun onClick(view: View) {
        val materials = JSONArray()
        val data = JSONObject()
        // getString throws if productSelected lacks materialName or selectedBuyData lacks
        // selectedMaterialId, so both must be set before the popup opens.
        data.put("name",Constant.App.productSelected.getString("materialName"))
        data.put("material_item_id",Constant.App.selectedBuyData.getString("selectedMaterialId"))
        // selectedDetailId and selectedClassesId are empty when nothing was picked.
        data.put("material_detail_id",Constant.App.selectedBuyData.optString("selectedDetailId"))
        data.put("material_class_id",Constant.App.selectedBuyData.optString("selectedClassesId"))
        val locationInput = viewSupply.findViewById<TextInputEditText>(R.id.location)
        // Location is sent as typed, and an empty field goes as an empty string.
        data.put("material_location",locationInput.text.toString())
        materials.put(data)
        val sendData = JSONObject()
        sendData.put("materials",materials)
        // The popup stays open here; SupplyFetchEvents closes it only on success.
        Constant.App.pushDataToServer(communicator.listener.dashboard,"suppliers/materials",sendData,SupplyFetchEvents(this))
    }
}
