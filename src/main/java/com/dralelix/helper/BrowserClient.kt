/*
 * Steers a WebView's navigation by checking the host of each URL it would open. Listed hosts load
 * in the view, and any other host is blocked with an error dialog whose Cancel finishes the
 * activity. A loading overlay is created on every navigation and dismissed when a page finishes or
 * a load is blocked, so these callbacks share the showLoading field.
 */
package com.dralelix.helper

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.kaopiz.kprogresshud.KProgressHUD
import com.dralelix.ini.Constant

class BrowserClient(private val context: AppCompatActivity) : WebViewClient() {
    /**
     * Null until the first navigation; holds the one overlay that the callbacks close.
     */
    var showLoading: KProgressHUD? = null
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // A redirect comes here again before the page finishes: its overlay replaces this one
        showLoading?.dismiss()
        showLoading = Constant.App.load(context, "Please wait...")
        val domain = Uri.parse(url).host
        // Only the known payment and backend hosts may load in the web view
        when (domain) {
            "api-test.equitybankgroup.com" -> {
                return false
            }
            "api.equitybankgroup.com" -> {
                return false
            }
            "api.service.example" -> {
                return false
            }
            else -> {
                val alert = Alert(context)
                alert.setMessage("We are unable to communicate with other server. Check if you have active internet")
                alert.setTitle("Error")
                alert.setPositiveBtn("Retry", object : AlertClick {
                    override fun onClicked() {
                    }
                })
                alert.setNegativeBtn("Cancel", object : AlertClick {
                    override fun onClicked() {
                        context.finish()

                    }
                })
                alert.showAlertDialogue()
                // A blocked URL never finishes loading, so its overlay is closed here.
                showLoading?.dismiss()
                // Returning true keeps the WebView on its current page.
                return true
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        showLoading?.dismiss()
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
    }
}
