/*
 * Shows the page at the "url" passed to this screen inside a WebView, with JavaScript and DOM
 * storage enabled. A BrowserInterface is exposed to page scripts as "Dralelix", and BrowserClient
 * handles navigation.
 */
package com.dralelix

import android.os.Bundle
import android.view.KeyEvent

import com.dralelix.helper.BrowserClient
import com.dralelix.helper.BrowserInterface
import com.jallebex.twirrylibrary.JallebexBaseActivity

import kotlinx.android.synthetic.main.activity_browser.*

class Browser : JallebexBaseActivity(false) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        initialize()
    }

    private fun initialize() {
        loader.settings.javaScriptEnabled = true
        loader.settings.domStorageEnabled = true
        loader.addJavascriptInterface(BrowserInterface(this), "Dralelix")
        loader.webViewClient = BrowserClient(this)
        loader.loadUrl(passedData.getString("url"))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key first steps back through the WebView's own history, and only leaves the
        // screen when there is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && loader.canGoBack()) {
            loader.goBack();
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
