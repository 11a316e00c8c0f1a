/*
 * Handles the OK press of the link-driver popup by checking the typed phone number and posting it
 * to link that driver with the long-pressed truck.
 */
package com.dralelix

import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.dralelix.helper.Alert
import com.dralelix.ini.Constant
import org.json.JSONObject

/**
 * The OK card of the link-driver popup: checks the phone number and links that driver to the
 * long-pressed truck.
 */
class LinkDriverClick(val longClick: LongClickAlert, val alert: Alert, private val view: View) : View.OnClickListener {
    /**
     * The number is read from input_0 in the popup's view, not from clickedView; "1234", for
     * instance, is rejected as shorter than 9 characters.
     */
    override fun onClick(clickedView: View?) {
        // Input must be non-blank and at least 9 characters before
        // anything is sent.
        if("${view.findViewById<TextInputEditText>(R.id.input_0).text}".isBlank() || "${view.findViewById<TextInputEditText>(R.id.input_0).text}".length < 9)
        {

            Constant.App.showToast("Please enter a valid phone number")

        }else{

            val dataToLink = JSONObject()
            // Keeps the last nine characters and prefixes "0". For
            // example, "12345678901" is sent as "0345678901".
            dataToLink.put("driver_phone", "0"+"${view.findViewById<TextInputEditText>(R.id.input_0).text}".takeLast(9))
            // The path carries the truck's id from its JSON, and the long-pressed row's dashboard
            // serves as the activity; LinkDriverFetchEvents is handed this click object.
            Constant.App.pushDataToServer(longClick.truckClick.dashboard, "trucks/${longClick.data.getString("id")}/link-driver", dataToLink, LinkDriverFetchEvents(this))
        }
    }
}
