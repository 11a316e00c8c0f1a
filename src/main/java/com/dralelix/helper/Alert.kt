/*
 * Wraps an AlertDialog.Builder so callers set title, message, view and two buttons, then call
 * showAlertDialogue, which builds and shows the dialog and connects the buttons to AlertClick
 * callbacks. Setters must run before showAlertDialogue, since the builder is only read there.
 * dismissAlertDialogue and the default button actions need the dialog that this call creates.
 */
package com.dralelix.helper

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class Alert(private val context: AppCompatActivity) {
    private val alert = AlertDialog.Builder(context)
    private lateinit var positive: AlertClick
    private lateinit var negative: AlertClick
    private var alertCancel: AlertCancel = object : AlertCancel {}
    private lateinit var alertDialog: AlertDialog
    fun setPositiveBtn(name: String, onclick: AlertClick = object : AlertClick {
        override fun onClicked() {
            alertDialog.dismiss()
        }
    }) {
        positive = onclick
        // Passing null here and then setting a listener on the shown button keeps the dialog open
        // after a click until the AlertClick dismisses it.
        alert.setPositiveButton(name, null)
    }

    private fun setView(view: View) {
        alert.setView(view)
    }

    fun setView(resource: Int): View {
        val view = context.layoutInflater.inflate(resource, null, false)

        setView(view)
        return view
    }

    fun setNegativeBtn(name: String, onclick: AlertClick = object : AlertClick {
        override fun onClicked() {
            alertDialog.dismiss()
        }
    }) {
        negative = onclick
        alert.setNegativeButton(name, null)
    }

    fun setTitle(title: String) {
        alert.setTitle(title)
    }

    fun showAlertDialogue() {
        alertDialog = alert.create()

        alertDialog.setOnCancelListener {
            alertCancel.onCanceled()
        }

        // Dismissing also fires onCanceled, so it runs whenever the dialog closes, whether by a
        // button or by a cancel.
        alertDialog.setOnDismissListener {
            alertCancel.onCanceled()
        }

        alertDialog.show()
        // getButton is read after show, when the buttons exist.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            positive.onClicked()
        }

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            negative.onClicked()
        }
    }

    fun dismissAlertDialogue() {
        alertDialog.dismiss()
    }

    fun setCancelable(isCancellable: Boolean) {
        alert.setCancelable(isCancellable)
    }

    var isCancelable = true
        @JvmName("setCancelableProperty") set(isCancellable) { field = isCancellable; setCancelable(isCancellable) }

    fun onCanceled(alertCancel: AlertCancel) {
        this.alertCancel = alertCancel
    }

    fun setMessage(message: CharSequence) {
        alert.setMessage(message)
    }
}
