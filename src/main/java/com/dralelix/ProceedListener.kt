/*
 * Closes the estimate dialog and starts user authentication, whose result reaches an
 * AuthenticateCallback holding this listener.
 */
package com.dralelix

import android.view.View

import com.dralelix.ini.Constant

class ProceedListener(val events: SubmitDataEvents) : View.OnClickListener {
    override fun onClick(v: View?) {
        events.alert.dismissAlertDialogue()

        Constant.App.authenticateUser(AuthenticateCallback(this), events.buy)
    }
}
