/*
 * On any click, closes the given Alert's dialog, whichever view was clicked.
 */
package com.dralelix

import android.view.View
import com.dralelix.helper.Alert

class DismissClickListener(private val alert: Alert) : View.OnClickListener {
    override fun onClick(view: View?) {
        alert.dismissAlertDialogue()
    }
}
