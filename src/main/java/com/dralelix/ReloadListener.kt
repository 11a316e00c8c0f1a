/*
 * Closes the estimate dialog and calls submitData on the buy screen again.
 */
package com.dralelix

import android.view.View

class ReloadListener(private val events: SubmitDataEvents) : View.OnClickListener {
    override fun onClick(v: View?) {
        events.alert.dismissAlertDialogue()
        events.buy.submitData()
    }
}
