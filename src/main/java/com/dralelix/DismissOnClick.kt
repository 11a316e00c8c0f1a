/*
 * Click listener that closes the given Alert's dialogue whenever its view is tapped.
 */
package com.dralelix

import android.view.View

import com.dralelix.helper.Alert

internal class DismissOnClick(private val alert: Alert) : View.OnClickListener {
    override fun onClick(view: View) {
        alert.dismissAlertDialogue()
    }
}
