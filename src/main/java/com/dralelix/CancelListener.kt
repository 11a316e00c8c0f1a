/*
 * Closes the estimate dialog and calls disableForm(false) on the buy screen, without submitting.
 */
package com.dralelix

import android.view.View

class CancelListener(private val events: SubmitDataEvents) : View.OnClickListener {
    override fun onClick(v: View?) {
        events.alert.dismissAlertDialogue()
        events.buy.disableForm(false)
    }
}
