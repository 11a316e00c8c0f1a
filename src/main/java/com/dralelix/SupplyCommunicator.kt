/*
 * Builds and shows the supply popup once a service has been picked. The description comes from
 * Constant.App.productSelected. The detail and class pickers show only when classData has entries
 * for the selected material, and the stored id of a hidden picker is cleared. Submit goes to
 * SupplyUpdateClickListener, which reads the same selectedBuyData plus this view's location field.
 */
package com.dralelix

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dralelix.helper.Alert
import com.dralelix.helper.Communicator
import com.dralelix.ini.Constant
import org.json.JSONObject

class SupplyCommunicator(val listener: SupplyClickListener): Communicator{
    override fun onDataCommunicated(jsonObject: JSONObject) {
        val alert = Alert(listener.dashboard)
        val viewSupply = alert.setView(R.layout.popup_supplies)
        val locationDetailLayout = viewSupply.findViewById<TextInputLayout>(R.id.detail_drop)
        val locationClassesLayout = viewSupply.findViewById<TextInputLayout>(R.id.classes_drop)

        // Each end icon hands its layout and the whole popup view to dashboard.popClick.
        locationDetailLayout.setEndIconOnClickListener {
            listener.dashboard.popClick(locationDetailLayout,viewSupply)
        }
        locationClassesLayout.setEndIconOnClickListener {
            listener.dashboard.popClick(locationClassesLayout,viewSupply)
        }

        val cancel = viewSupply.findViewById<CardView>(R.id.cancel_supply)
        cancel.setOnClickListener(DismissOnClick(alert))
        val update = viewSupply.findViewById<CardView>(R.id.update_supply)
        // Update gets this communicator, the popup view and the alert, so it can read the inputs
        // and later close the dialog.
        update.setOnClickListener(SupplyUpdateClickListener(this,viewSupply,alert))
        (viewSupply.findViewById<TextView>(R.id.service_description)).text = listener.dashboard.getString(R.string.message_buy,Constant.App.productSelected.getString("materialName"))
        // Service "3" uses serviceName in the message; materialName is still read first, so
        // getString needs it present.
        if(Constant.App.selectedBuyData.getString("selectedServiceId") == "3"){
            (viewSupply.findViewById<TextView>(R.id.service_description)).text = listener.dashboard.getString(R.string.message_buy,Constant.App.productSelected.getString("serviceName"))
        }

        // Managing the views
        val details = (listener.dashboard.classData.getJSONObject("selection").getJSONObject("details")).getJSONArray(Constant.App.selectedBuyData.getString("selectedMaterialId"))
        // Both lookups are keyed by the selected material id, and getJSONArray throws if that key
        // has no array.
        val classes = (listener.dashboard.classData.getJSONObject("selection").getJSONObject("classes")).getJSONArray(Constant.App.selectedBuyData.getString("selectedMaterialId"))
        (viewSupply.findViewById<TextInputEditText>(R.id.detail)).setText( if(details.length() > 0){
            locationDetailLayout.visibility = View.VISIBLE
            // For service "3" the detail picker is labelled as a truck type choice.
            if(Constant.App.selectedBuyData.getString("selectedServiceId") == "3"){ "Select truck type" }else{"Select details"}
        }else{
            // Stored as empty so SupplyUpdateClickListener sends no id left from an earlier pick
            // when there are no details.
            Constant.App.selectedBuyData.put("selectedDetailId","")
            locationDetailLayout.visibility = View.GONE
            "Not applicable"
        })
        (viewSupply.findViewById<TextInputEditText>(R.id.classes)).setText( if(classes.length() > 0){
            locationClassesLayout.visibility = View.VISIBLE
            "Select classes"
        }else{
            // Cleared for the same reason as selectedDetailId above.
            Constant.App.selectedBuyData.put("selectedClassesId","")
            locationClassesLayout.visibility = View.GONE
            "Not applicable"
        })

        // Cancelling is turned off, which leaves the cancel card and a successful update as the
        // ways shown here to close it.
        alert.setCancelable(false)
        alert.showAlertDialogue()
    }

}
