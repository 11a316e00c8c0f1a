/*
 * Acts as the fetch callback for the estimate dialog. whileFetching fills the dialog from the
 * current selection, wires its buttons and shows a loading panel, then doneFetching shows the
 * quote or an error. Both methods use the same layout held in view, and the button listeners reach
 * buy and alert through this object. whileFetching must run first, since it shows the dialog and
 * attaches the listeners.
 */
package com.dralelix

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.dralelix.actions.FetchEvents
import com.dralelix.helper.Alert
import com.dralelix.ini.Constant

import org.json.JSONArray

class SubmitDataEvents(val buy: Buy) : FetchEvents {

    val alert = Alert(buy)
    /**
     * view is the layout returned by alert.setView, and both methods find their views in it.
     */
    val view = alert.setView(R.layout.estimate_buy)

    override fun whileFetching(oldCache: JSONArray) {
        Log.e("sending", Constant.App.selectedBuyData.toString(2))
        view.findViewById<TextView>(R.id.material_type).text =
            Constant.App.productSelected.getString("serviceName")
        view.findViewById<TextView>(R.id.material_item).text =
            Constant.App.productSelected.getString("materialName")
        view.findViewById<TextView>(R.id.material_detail_info).text =
            buy.findViewById<TextInputEditText>(R.id.detail_selection).text
        view.findViewById<TextView>(R.id.material_class).text =
            buy.findViewById<TextInputEditText>(R.id.class_selection).text
        view.findViewById<TextView>(R.id.material_quantity).text =
            Constant.App.selectedBuyData.getString("enteredUnitFigure")
        // Service id "3" joins the first selected address with address 2, for example "A - B"; any
        // other id shows address 2 alone.
        view.findViewById<TextView>(R.id.location).text = when(Constant.App.selectedBuyData.getString("selectedServiceId")) {
            "3" -> buy.findViewById<TextView>(R.id.selected_address_1).text.toString() + " - " + buy.findViewById<TextView>(R.id.address_2_selection).text
            else -> buy.findViewById<TextView>(R.id.address_2_selection).text
        }
        // Proceed stays disabled until doneFetching receives an estimate.
        val proceed = view.findViewById<MaterialButton>(R.id.proceed).apply {
            isEnabled = false
        }
        view.findViewById<Button>(R.id.cancel).setOnClickListener(CancelListener(this))
        view.findViewById<AppCompatImageView>(R.id.reload).setOnClickListener(ReloadListener(this))
        proceed.setOnClickListener(ProceedListener(this))

        // The dialog starts in the loading state, with only loading_estimate visible.
        view.findViewById<LinearLayout>(R.id.loading_estimate).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.loading_estimate_error).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.info).visibility = View.GONE

        alert.isCancelable = false
        alert.showAlertDialogue()
    }

    override fun doneFetching(newData: Boolean, appData: Constant.App.AppData) {
        when(newData) {
            true -> {
                // The same estimate string is formatted here and then checked below for "Call".
                view.findViewById<TextView>(R.id.quote).text = Constant.App.asMoney(appData.data.getString("estimate"))
                view.findViewById<LinearLayout>(R.id.loading_estimate).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.loading_estimate_error).visibility =
                    View.GONE
                view.findViewById<LinearLayout>(R.id.info).visibility = View.VISIBLE
                view.findViewById<MaterialButton>(R.id.proceed).apply {
                    isEnabled = true
                }
                // An estimate that contains "Call", in any letter case, turns proceed off again,
                // so it is shown but cannot be submitted.
                if (appData.data.getString("estimate").contains("Call", true)) {
                    view.findViewById<MaterialButton>(R.id.proceed).apply {
                        isEnabled = false
                    }
                }
            }
            false -> {
                // Proceed stays disabled from whileFetching, and the user can retry through the
                // reload listener.
                view.findViewById<LinearLayout>(R.id.loading_estimate).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.loading_estimate_error).visibility =
                    View.VISIBLE
                Constant.App.showToast(appData.message)
            }
        }
    }
}
