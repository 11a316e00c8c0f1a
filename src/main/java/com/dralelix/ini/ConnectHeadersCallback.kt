/*
 * Ion headers callback that starts the re-login flow when a response returns 401 and shown is
 * false.
 */
package com.dralelix.ini

import androidx.appcompat.app.AppCompatActivity
import com.koushikdutta.ion.HeadersCallback
import com.koushikdutta.ion.HeadersResponse
import com.dralelix.ini.Constant.App.shown

class ConnectHeadersCallback(private val context: AppCompatActivity) :
    HeadersCallback {
    override fun onHeaders(response: HeadersResponse) {
        if (response.code() == 401 && !shown) {
            // The with(Constant.App) block brings its reLogin extension into scope.
            with(Constant.App) { context.reLogin() }
        }
    }

}
