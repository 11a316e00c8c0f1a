/*
 * Alert button handler that wraps the stored error string in AppData, reports it to the
 * Authenticate listener, and then dismisses the alert.
 */
package com.dralelix.ini

import com.dralelix.helper.Alert
import com.dralelix.helper.AlertClick
import com.dralelix.helper.Authenticate
import com.dralelix.ini.Constant.App.AppData

class AuthenticateSuccessClick(private val authenticate: Authenticate, private val error: String, private val alert: Alert) :
    AlertClick {
    override fun onClicked() {
        authenticate.onAuthenticated(AppData(error))
        alert.dismissAlertDialogue()
    }

}
