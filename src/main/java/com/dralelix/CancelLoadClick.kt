/*
 * Confirms with the user, then cancels the load registration held in the dashboard's last entry.
 * Confirming sends that entry's id with the CANCEL_LOAD type, and a loading message shows while
 * the request runs. On new data the returned status_id is written into the cached selling list,
 * the saved class data and the SELLINGS record, and the popup closes. Otherwise the result message
 * appears as a toast.
 */
package com.dralelix

import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.dralelix.actions.FetchEvents
import com.dralelix.helper.Alert
import com.dralelix.helper.AlertClick
import com.dralelix.ini.Constant
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

class CancelLoadClick(private val dashboard: Dashboard, private val window: PopupWindow) : View.OnClickListener {
    override fun onClick(view: View?) {



        val request = HashMap<String, String>()
        // The id is read when the button is clicked, before the dialog opens; getString throws if
        // last has no "id".
        request["id"] = dashboard.last.getString("id")

        val alert = Alert(dashboard)
        alert.setMessage("Are you sure you want to cancel the load registration?")
        alert.setNegativeBtn("Cancel", object: AlertClick{
            override fun onClicked() {
                alert.dismissAlertDialogue()
            }

        })
        alert.setPositiveBtn("Cancel registration", object: AlertClick{
            override fun onClicked() {
                // The dialog closes first, and the request starts only after the user confirms.
                alert.dismissAlertDialogue()

                Constant.App.fetchApplicationData(
                    type = Constant.App.Type.CANCEL_LOAD,
                    object: FetchEvents{
                        override fun whileFetching(oldCache: JSONArray) {
                            Constant.App.showLoading("Cancelling ...")
                        }

                        override fun doneFetching(newData: Boolean, result: Constant.App.AppData) {
                            Constant.App.endLoading()

                            if(newData)
                            {
                                dashboard.last.put("status_id", result.data.getString("status_id"))
                                // JSONArray.put(0, …) replaces slot 0, so the updated last object
                                // overwrites the first "selling" entry before the class data is
                                // saved.
                                dashboard.classData.getJSONArray("selling").put(0, dashboard.last)
                                Constant.App.saveClassData(dashboard, dashboard.classData)
                                dashboard.findViewById<LinearLayout>(R.id.badge_selling).visibility = View.GONE
                                dashboard.canSell = true

                                // This object holds only status_id, so that is the one field
                                // passed to updateData for the record whose "id" matches last.
                                val status = JSONObject()
                                status.put("status_id", result.data.getString("status_id"))

                                Constant.App.updateData(dashboard, Constant.App.Type.SELLINGS, status, "id", dashboard.last.getString("id"))

                                // The popup closes only on success; on failure it stays open
                                // behind the toast.
                                window.dismiss()
                            }else{

                                Constant.App.showToast(result.message)
                            }

                        }

                    },
                    dashboard,
                    params = JSONObject(request)
                )

            }

        })
        alert.showAlertDialogue()



    }
}
