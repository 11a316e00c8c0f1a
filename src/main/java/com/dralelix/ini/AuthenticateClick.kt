/*
 * Alert button handler that starts a background password check. It disables the password field,
 * then passes every constructor value to PasswordCheckBackground, which runs through the library's
 * doInBackground helper.
 */
package com.dralelix.ini

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.dralelix.R
import com.dralelix.helper.Alert
import com.dralelix.helper.AlertClick
import com.dralelix.helper.Authenticate
import com.jallebex.twirrylibrary.Jallebex

class AuthenticateClick(
    private val view: View,
    private val appCompatActivity: AppCompatActivity,
    private val alert: Alert,
    private val authenticate: Authenticate,
    private val success: String,
    private val error: String
) : AlertClick {
    override fun onClicked() {
        val passwordInput =
            view.findViewById<TextInputEditText>(R.id.password)
        // The field is disabled first so its text can't be edited while the check runs.
        // PasswordCheckBackground turns it back on through PasswordEnableRunnable when it
        // finishes.
        passwordInput.isEnabled = false

        Jallebex.setContext(appCompatActivity).utils
            .doInBackground(
                PasswordCheckBackground(
                    view,
                    appCompatActivity,
                    alert,
                    authenticate,
                    success,
                    error
                )
            )
    }

}
