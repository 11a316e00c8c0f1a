/*
 * Wraps an AlertDialog holding a spinning ProgressBar: build it, optionally call persistable, then
 * use showDialog and dismissDialog.
 */
package com.dralelix.helper

import android.content.Context
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

/**
 * A dialog with a spinning ProgressBar, a title and a message.
 */
class Progress(context: Context, title: String, message: String) {
    /**
     * Built once in init; every method works on this same dialog.
     */
    private val dialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(context)
            .setMessage(message)
            .setView(ProgressBar(context))
        // An empty title leaves the dialog without a title bar.
        if (title.isNotEmpty()) builder.setTitle(title)
        dialog = builder.create()
    }

    /**
     * A persistable dialog can't be cancelled by Back or an outside touch.
     */
    fun persistable(b: Boolean) {
        // persistable(true) turns off both kinds of cancel, and false turns both back on.
        dialog.setCancelable(!b)
        dialog.setCanceledOnTouchOutside(!b)
    }

    fun showDialog() {
        dialog.show()
    }

    fun dismissDialog() {
        dialog.dismiss()
    }
}
