/*
 * Exposes two methods to a WebView page's JavaScript through @JavascriptInterface: one shows a
 * toast and the other reports a top-up result. Both result dialogs are not cancelable, so back and
 * outside taps leave them open, and their Ok button finishes the activity.
 */
package com.dralelix.helper

import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dralelix.ini.Constant
import org.json.JSONObject

class BrowserInterface(private val context: AppCompatActivity) {
    @JavascriptInterface
    fun showToast(toast: String) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun completeTransaction(type: String) {


        val alert = Alert(context)
        // Only the exact string success counts; "Success" or any other value shows the error
        // dialog.
        when (type) {
            "success" -> {
                // Stores {} under last_top_up_transaction before the success dialog is shown.
                Constant.App.saveData(context, "last_top_up_transaction", JSONObject().toString())
                alert.setMessage("You have successfully loaded your wallet")
                alert.setTitle("Done")
                alert.setCancelable(false)
                alert.setNegativeBtn("Ok", object : AlertClick {
                    override fun onClicked() {
                        context.finish()
                    }
                })

            }
            else -> {
                alert.setMessage("We are unable to load your wallet try again later")
                alert.setTitle("Error")
                alert.setCancelable(false)
                alert.setNegativeBtn("Ok", object : AlertClick {
                    override fun onClicked() {
                        context.finish()
                    }
                })

            }
        }
        alert.showAlertDialogue()
    }
}
