/*
 * Finishes a driver-link request by closing the link dialog and the loading message. On success it
 * swaps in the server's updated truck, saves classData and redraws the profile. On failure it
 * shows the server message as a toast.
 */
package com.dralelix

import com.dralelix.actions.FetchEvents
import com.dralelix.ini.Constant
import org.json.JSONArray

class LinkDriverFetchEvents(private val click: LinkDriverClick): FetchEvents{
    override fun whileFetching(oldCache: JSONArray) {
        Constant.App.showLoading("Linking please wait ...")
    }

    override fun doneFetching(newData: Boolean, appData: Constant.App.AppData) {
        click.alert.dismissAlertDialogue()
        Constant.App.endLoading()
        if(newData){
            // JSONArray.put(index, value) overwrites rather than appends, so position 2 replaces
            // the third truck and the list keeps its length.
            click.longClick.truckClick.dashboard.classData.getJSONArray("roles").getJSONObject(click.longClick.truckClick.dashboard.truckOwnerAt).getJSONObject("details").getJSONArray("trucks").put(click.longClick.adapterPosition,appData.data.getJSONObject("truck"))
            Constant.App.saveClassData(click.longClick.truckClick.dashboard,click.longClick.truckClick.dashboard.classData)
            Constant.App.showToast("linking of driver successful")
            click.longClick.truckClick.dashboard.displayProfile()
        }else{
            Constant.App.showToast(appData.message)
        }
    }
}
