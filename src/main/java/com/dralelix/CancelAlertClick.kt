/*
 * Closes the given alert dialog when its alert button is clicked.
 */
package com.dralelix

import com.dralelix.helper.Alert
import com.dralelix.helper.AlertClick

class CancelAlertClick(private val alert: Alert):AlertClick{
    override fun onClicked() {
        alert.dismissAlertDialogue()
    }
}
