/*
 * Finishes a driver-unlink request by ending the loading message. On success it swaps in the
 * server's updated truck, saves classData and redraws the profile. Otherwise it shows the server
 * message as a toast.
 */
package com.dralelix

import com.dralelix.actions.FetchEvents
import com.dralelix.ini.Constant
import org.json.JSONArray

class UnlinkDriverFetchEvents(private val click: UnlinkDriverClick): FetchEvents {
    override fun whileFetching(oldCache: JSONArray) {
        Constant.App.showLoading("Unlinking",true)
    }

    override fun doneFetching(newData: Boolean, appData: Constant.App.AppData) {
        Constant.App.endLoading()
        if(newData){
            // put(index, value) overwrites the truck at adapterPosition in the owner's details, so
            // the list keeps its length and order.
            click.longClick.truckClick.dashboard.classData.getJSONArray("roles").getJSONObject(click.longClick.truckClick.dashboard.truckOwnerAt).getJSONObject("details").getJSONArray("trucks").put(click.longClick.adapterPosition,appData.data.getJSONObject("truck"))
            Constant.App.saveClassData(click.longClick.truckClick.dashboard,click.longClick.truckClick.dashboard.classData)
            Constant.App.showToast("Unlinking of Driver successful")
            click.longClick.truckClick.dashboard.displayProfile()
        }else{
            Constant.App.showToast(appData.message)
        }
    }
}
