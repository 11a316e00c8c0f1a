/*
 * Passes the authentication result to an AuthenticatedRunnable, posted on the buy screen's UI
 * thread.
 */
package com.dralelix

import com.dralelix.helper.Authenticate
import com.dralelix.ini.Constant

class AuthenticateCallback(val listener: ProceedListener) : Authenticate {
    override fun onAuthenticated(appData: Constant.App.AppData) {
        listener.events.buy.runOnUiThread(AuthenticatedRunnable(this, appData))
    }
}
