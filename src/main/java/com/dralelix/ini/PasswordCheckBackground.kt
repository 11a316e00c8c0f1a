/*
 * Background task that checks the typed password against the bcrypt hash kept by SessionManager
 * and reports the result to Authenticate. A match resets the shared invalidAttempts counter,
 * dismisses the alert, and reports success. A mismatch counts the attempt, reports error, and ends
 * the session once the counter has reached five. onFinishedBackground re-enables the field
 * afterwards.
 */
package com.dralelix.ini

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.dralelix.R
import com.dralelix.helper.Alert
import com.dralelix.helper.Authenticate
import com.dralelix.ini.Constant.App.AppData
import com.dralelix.ini.Constant.App.invalidAttempts
import com.dralelix.ini.Constant.App.logoutUser
import com.dralelix.old.SessionManager
import com.jallebex.twirrylibrary.utils.events.BackgroundF
import org.mindrot.jbcrypt.BCrypt

class PasswordCheckBackground(
    private val view: View,
    private val appCompatActivity: AppCompatActivity,
    private val alert: Alert,
    private val authenticate: Authenticate,
    private val success: String,
    private val error: String
) : BackgroundF {

    override fun onStartBackground() {
        val passwordInput =
            view.findViewById<TextInputEditText>(R.id.password)
        val password = passwordInput.text.toString()

        val sessionManager = SessionManager(appCompatActivity)
        val details = sessionManager.userDetails
        // checkpw hashes the input with the salt embedded in the stored hash and compares the
        // results.
        val checkpw = BCrypt.checkpw(password, details["password"])

        if (checkpw) {
            // The counter lives in Constant.App, so failed attempts add up across alerts until a
            // correct entry resets it.
            invalidAttempts = 0
            alert.dismissAlertDialogue()
            authenticate.onAuthenticated(AppData(success))
        } else if (!checkpw) {
            // Too many wrong passwords end the session
            if (invalidAttempts == 5) {
                // Starting from 0, wrong entries one to five raise the counter to 5, so the sixth
                // consecutive wrong entry logs out. The error is still reported after the logout.
                invalidAttempts = 0
                appCompatActivity.finish()
                logoutUser(appCompatActivity)
            }
            else invalidAttempts++ // not after the reset above, so the next session starts at 0
            authenticate.onAuthenticated(AppData(error))
        }
    }

    override fun onFinishedBackground() {
        // Views may only be changed on the UI thread, so the field is re-enabled through
        // runOnUiThread.
        appCompatActivity.runOnUiThread(PasswordEnableRunnable(view))
    }
}
