/*
 * Alert button handler that only dismisses the alert it was given.
 */
package com.dralelix.ini

import com.dralelix.helper.Alert
import com.dralelix.helper.AlertClick

class ErrorDismiss(private val alert: Alert) : AlertClick {
    override fun onClicked() {
        alert.dismissAlertDialogue()
    }

}
