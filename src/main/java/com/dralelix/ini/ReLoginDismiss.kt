/*
 * Alert button handler that dismisses the re-login alert and does nothing else.
 */
package com.dralelix.ini

import com.dralelix.helper.Alert
import com.dralelix.helper.AlertClick

class ReLoginDismiss(private val alert: Alert) : AlertClick {
    override fun onClicked() {
        alert.dismissAlertDialogue()
    }
}
