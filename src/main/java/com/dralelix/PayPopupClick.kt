/*
 * Positive-button handler for a pay popup; it closes the alert only when both the amount and the
 * account number fields hold text.
 */
package com.dralelix

import android.view.View
import android.widget.EditText
import com.dralelix.helper.Alert
import com.dralelix.helper.AlertClick
import com.dralelix.ini.Constant

class PayPopupClick(private val payPopUp: View, private val alert: Alert) : AlertClick {
    override fun onClicked() {

        // Whitespace-only input counts as blank: "  " in either field shows the toast and leaves
        // the dialog open.
        if("${
            payPopUp.findViewById<EditText>(R.id.amount_to_pay).text
        }".isBlank() || "${
            payPopUp.findViewById<EditText>(R.id.account_number).text
            }".isBlank()
        ){

            Constant.App.showToast("Please fill in all information")

            return
        }

        alert.dismissAlertDialogue()
    }
}
