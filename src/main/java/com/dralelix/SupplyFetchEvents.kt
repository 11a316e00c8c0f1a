/*
 * Handles the reply to adding a supply material. On success it clears the buy selection and closes
 * the popup. It stores the returned materials in the shared supplies reference and the supplier's
 * role details, then saves classData. It then rebuilds the supply list with the returned materials
 * first and the dashboard's paused supplies after.
 */
package com.dralelix

import com.dralelix.actions.FetchEvents
import com.dralelix.ini.Constant
import org.json.JSONArray
import org.json.JSONObject

class SupplyFetchEvents(private val update: SupplyUpdateClickListener): FetchEvents{

    override fun whileFetching(oldCache: JSONArray) {
        Constant.App.showLoading("Submitting please wait...",true)
    }

    override fun doneFetching(newData: Boolean, appData: Constant.App.AppData) {
        Constant.App.endLoading()
        if(appData.isSuccessful){
            // Reset so the next popup starts with no leftover material, detail or class ids.
            Constant.App.selectedBuyData = JSONObject()
            update.alert.dismissAlertDialogue()
            update.communicator.listener.supplies.element = appData.data.getJSONArray("materials")
            update.communicator.listener.dashboard.classData.getJSONArray("roles").getJSONObject(update.communicator.listener.dashboard.supplierAt).getJSONObject("details").put("materials",update.communicator.listener.supplies.element)
            Constant.App.saveClassData(update.communicator.listener.dashboard,update.communicator.listener.dashboard.classData)
            val tempHolder = update.communicator.listener.supplies.element
            // Each returned material is flagged online in place; these are the objects just saved,
            // so classData in memory gains the flag after saving.
            update.communicator.listener.supplies.element = JSONArray()
            for (i in 0 until tempHolder.length()){
                val data = tempHolder.getJSONObject(i)
                data.put("online",true)
                update.communicator.listener.supplies.element.put(data)
            }
            val pausedSupplies:JSONArray = update.communicator.listener.dashboard.getPausedSupplies()
            // This copies tempHolder's references and then appends paused ones; for example, 2
            // online and 1 paused give 3 rows.
            val readySupplies = JSONArray(List(tempHolder.length()) { tempHolder.get(it) })
            for(i in 0 until pausedSupplies.length()){
                readySupplies.put(pausedSupplies.getJSONObject(i))
            }
            update.communicator.listener.dashboard.supplyList.setNewLoad(readySupplies).notifyDataSetChanged()
            Constant.App.showToast("Material added successfully")

        }else{
            Constant.App.showError(update.communicator.listener.dashboard,appData)
        }

    }

}
