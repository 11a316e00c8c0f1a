/*
 * Alert button handler that logs the user in again through an OAuth password-grant request, using
 * the stored email and the typed password. A spinner shows while fetching. When the response
 * carries token_type, it stores the tokens and a fresh bcrypt hash of the password, recreates the
 * SessionManager session, and dismisses the alert. Otherwise it shows the server's message as a
 * toast.
 */
package com.dralelix.ini

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.kaopiz.kprogresshud.KProgressHUD
import com.dralelix.R
import com.dralelix.actions.FetchEvents
import com.dralelix.helper.Alert
import com.dralelix.helper.AlertClick
import com.dralelix.ini.Constant.App.AppData
import com.dralelix.ini.Constant.App.Type
import com.dralelix.ini.Constant.App.fetchApplicationData
import com.dralelix.ini.Constant.App.getAppData
import com.dralelix.ini.Constant.App.load
import com.dralelix.ini.Constant.App.showToast
import com.dralelix.old.SessionManager
import org.json.JSONArray
import org.json.JSONObject
import org.mindrot.jbcrypt.BCrypt

class ReLoginClick(
    private val activity: AppCompatActivity,
    private val view: View,
    private val alert: Alert
) :
    AlertClick {
    override fun onClicked() {
        login()
    }

    fun login() {
        val parameter = JSONObject()
        // The stored data must hold a profile with an email, otherwise getJSONObject or getString
        // throws before any request is sent.
        val appData = getAppData(activity)
        val profile = appData.getJSONObject("profile")
        parameter.put("username", profile.getString("email"))
        val passwordInput =
            view.findViewById<TextInputEditText>(R.id.password)
        parameter.put("password", passwordInput.text.toString())
        parameter.put("client_id", "2")
        parameter.put("client_secret", "YOUR_CLIENT_SECRET")
        // With grant_type password, the token endpoint answers the username and password with
        // access and refresh tokens.
        parameter.put("grant_type", "password")
        fetchApplicationData(
            Type.LOGIN,
            object : FetchEvents {
                // The spinner is kept on the anonymous object so doneFetching can dismiss what
                // whileFetching showed. It stays null if whileFetching never ran.
                var loading: KProgressHUD? = null
                override fun whileFetching(oldCache: JSONArray) {
                    loading = load(activity, "Please wait ...")
                }

                override fun doneFetching(newData: Boolean, appData: AppData) {
                    if (loading != null) {
                        loading!!.dismiss()
                    }

                    // token_type is the success marker here, not isSuccessful. A body with neither
                    // token_type nor message throws JSONException at getString.
                    if (appData.data.has("token_type")) {
                        val preferences =
                            activity.getSharedPreferences("handshake", Context.MODE_PRIVATE)
                        // Each key is written through its own edit and apply, and apply commits to
                        // disk asynchronously.
                        preferences.edit().putBoolean("oauth.loggedin", true).apply()
                        preferences.edit().putString(
                            "accessToken",
                            appData.data.getString("access_token")
                        ).apply()
                        preferences.edit().putString(
                            "refreshToken",
                            appData.data.getString("refresh_token")
                        ).apply()
                        preferences.edit().putString(
                            "tokenType",
                            appData.data.getString("token_type")
                        ).apply()
                        // A new random salt is used each time, so the stored hash differs on every
                        // login, while BCrypt.checkpw still accepts the same password against it.
                        val salt = BCrypt.gensalt()
                        val passwordHash =
                            BCrypt.hashpw(passwordInput.text.toString(), salt)
                        preferences.edit().putString("passwordHash", passwordHash).apply()

                        val sessionManager = SessionManager(
                            activity
                        )
                        // The session is given the stored email, the same hash that was saved
                        // above, and the new access token.
                        sessionManager.createLoginSession(
                            parameter.getString("username"), passwordHash,
                            appData.data.getString("access_token")
                        )

                        alert.dismissAlertDialogue()
                    } else {
                        // The server's message is shown unchanged.
                        val message = appData.data.getString("message")
                        showToast(message)
                    }
                }
            },
            activity,
            params = parameter
        )
    }

}
