/*
 * Handles the server reply to a truck delete. On success it drops the truck from the shared trucks
 * reference, writes that list back into the truck owner's role details and saves classData. It
 * then reloads the dashboard's trucks list with the same array. On failure it shows the error.
 */
package com.dralelix

import com.dralelix.actions.FetchEvents
import com.dralelix.ini.Constant
import org.json.JSONArray

class DeleteTruckFetchEvents(private val click: DeleteTruckClick): FetchEvents{
    override fun whileFetching(oldCache: JSONArray) {
        Constant.App.showLoading("Please Wait deleting ...",true)
    }

    override fun doneFetching(newData: Boolean, appData: Constant.App.AppData) {
        Constant.App.endLoading()
        if(newData){
            // Removal is by adapterPosition, so the pressed row's index must still match its place
            // in trucks.element; with 3 trucks and position 1, the middle one goes.
            click.longClick.truckClick.trucks.element = Constant.App.removedObjectAt(click.longClick.truckClick.trucks.element,click.longClick.adapterPosition)
            click.longClick.truckClick.dashboard.classData.getJSONArray("roles").getJSONObject(click.longClick.truckClick.dashboard.truckOwnerAt).getJSONObject("details").put("trucks",click.longClick.truckClick.trucks.element)
            Constant.App.saveClassData(click.longClick.truckClick.dashboard,click.longClick.truckClick.dashboard.classData)
            // The adapter gets the same array just stored in classData, so list and saved data
            // agree.
            click.longClick.truckClick.dashboard.trucksList.setNewLoad(click.longClick.truckClick.trucks.element).notifyDataSetChanged()
            Constant.App.showToast("Truck deleted successful")
        }else{
            Constant.App.showError(click.longClick.truckClick.dashboard,appData)
        }
    }

}
