/*
 * Takes a username and password and sends them as a LOGIN request. On an answer carrying a
 * token_type, it stores the tokens in the "handshake" preferences along with a bcrypt hash of the
 * password and a SessionManager session, then opens Splash and closes. loginUser locks the form
 * with enablePage(false) before the request, and doneFetching unlocks it whatever the outcome. Any
 * other answer only shows its message.
 */
package com.dralelix

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.dralelix.actions.FetchEvents
import com.dralelix.ini.Constant
import com.dralelix.old.SessionManager

import org.json.JSONArray
import org.json.JSONObject
import org.mindrot.jbcrypt.BCrypt

/**
 * Signs the user in with the password grant, stores the tokens and the session, then hands over to
 * Splash.
 */
class Login : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        initialize()
    }

    private fun initialize() {
        Constant.App.initProgress(this)

        // The sign-up link finishes Login, so Back from Signup won't return here.
        findViewById<TextView>(R.id.go_signup_text).setOnClickListener {
            startActivity(Intent(this, Signup::class.java))
            finish()
        }
        findViewById<MaterialButton>(R.id.login_btn).setOnClickListener {
            loginUser()
        }
    }

    private fun loginUser() {
        // Only the username is trimmed; the password is sent exactly as typed, spaces included.
        val username = findViewById<TextInputEditText>(R.id.username).text.toString().trim()
        val password = findViewById<TextInputEditText>(R.id.password).text.toString()

        // or evaluates both sides, and a blank in either field stops the request.
        if (username.isBlank() or password.isBlank()) {
            Constant.App.showToast("Fill all the fields")
            return
        }

        // Passed as params, this object becomes the request body. LOGIN has no rows key, so the
        // answer is never cached.
        val params = JSONObject()
        params.put("username", username)
        params.put("password", password)
        params.put("client_id", "2")
        params.put("client_secret", "YOUR_CLIENT_SECRET")
        // These fields form an OAuth2 password grant request, the same one ReLoginClick sends.
        params.put("grant_type", "password")

        // The form stays locked while the request is in flight; doneFetching unlocks it.
        enablePage(false)
        Constant.App.fetchApplicationData(
            Constant.App.Type.LOGIN,
            object : FetchEvents {
                // Login has no cached rows to show, so nothing happens here.
                override fun whileFetching(oldCache: JSONArray) {

                }

                // Runs on the UI thread. The form is unlocked first, so a failed login leaves it
                // usable for another try.
                override fun doneFetching(newData: Boolean, appData: Constant.App.AppData) {
                    enablePage(true)
                    // A token_type field means the login succeeded.
                    if (appData.data.has("token_type")) {
                        // token_type alone decides success, so a missing access_token or
                        // refresh_token then throws from getString. Each value is written with its
                        // own edit and apply.
                        val preferences = getSharedPreferences("handshake", Context.MODE_PRIVATE)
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
                        // A freshly salted hash is stored, never the typed password itself.
                        val passwordHash = BCrypt.hashpw(password, BCrypt.gensalt())
                        preferences.edit().putString("passwordHash", passwordHash).apply()

                        // userIsNotLoggedIn treats the user as signed in only when this session
                        // and the oauth.loggedin flag above are both set.
                        SessionManager(this@Login).createLoginSession(
                            username, passwordHash,
                            appData.data.getString("access_token")
                        )

                        // Splash fetches the profile and the rest, then opens the Dashboard.
                        startActivity(Intent(this@Login, Splash::class.java))
                        finish()
                    } else {
                        // A failed AppData always carries a message inside data, so
                        // appData.message is used only for an answer lacking both token_type and a
                        // data message.
                        val message = if (appData.data.has("message"))
                            appData.data.getString("message")
                        else appData.message
                        Constant.App.showToast(message)
                    }
                }
            },
            this,
            params = params
        )
    }

    /**
     * The bar becomes INVISIBLE rather than GONE, so it keeps its space and the layout doesn't
     * shift.
     */
    private fun enablePage(state: Boolean) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility =
            if (state) View.INVISIBLE else View.VISIBLE
        findViewById<MaterialButton>(R.id.login_btn).isEnabled = state
        findViewById<TextInputEditText>(R.id.username).isEnabled = state
        findViewById<TextInputEditText>(R.id.password).isEnabled = state
    }
}
