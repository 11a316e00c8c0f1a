/*
 * Runnable posted to the UI thread after the password check, which re-enables the password field
 * that AuthenticateClick disabled.
 */
package com.dralelix.ini

import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.dralelix.R

class PasswordEnableRunnable(private val view: View) : Runnable {
    override fun run() {
        val passwordInput =
            view.findViewById<TextInputEditText>(R.id.password)
        passwordInput.isEnabled = true
    }

}
