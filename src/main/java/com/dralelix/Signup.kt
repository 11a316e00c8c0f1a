/*
 * A sign-up screen that checks its form, posts the fields to the server's auth/signup route and on
 * success moves to Login. initialize wires the buttons and opens an install-referrer connection
 * whose answer is kept in code; onDestroy closes that connection. signUpUser locks the form
 * through enablePage(false) before the request, and the callback unlocks it whichever way it ends.
 * passView and passViewConfirm switch password masking by swapping a pair of icon views.
 */
package com.dralelix

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.firebase.FirebaseApp
import com.dralelix.actions.FetchEvents
import com.dralelix.ini.Constant
import kotlinx.android.synthetic.main.activity_signup.*
import org.json.JSONArray
import org.json.JSONObject

class Signup : AppCompatActivity() {

    private lateinit var referrerClient: InstallReferrerClient
    /**
     * Holds the install referrer string once the connection reports OK; it stays empty for any
     * other result.
     */
    private var code = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        initialize()
    }

    private fun initialize(){
        FirebaseApp.initializeApp(this)

        go_login_text.setOnClickListener {
            startActivity(Intent(this, Login::class.java))
            finish()
        }
        sign_up_btn.setOnClickListener {
            signUpUser()
        }

        referrerClient = InstallReferrerClient.newBuilder(this).build()
        // The connection is asynchronous, so code is filled in later from the listener, not by the
        // time initialize returns.
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Only OK is handled; any other response code leaves code unchanged.
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // Connection established.
                        val response = referrerClient.installReferrer
                        val referrerUrl = response.installReferrer
                        code = referrerUrl
                    }
                }
            }
            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }

    override fun onDestroy() {
        // The referrer connection ends with the screen
        referrerClient.endConnection()
        super.onDestroy()
    }

    /**
     * The tapped icon hides itself and shows its partner: tapping visible masks input_5, tapping
     * invisible unmasks it.
     */
    fun passView(view: View) {
        view.visibility = View.GONE
        if (view == visible) {
            invisible.visibility = View.VISIBLE
            input_5.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        }
        else if (view == invisible) {
            visible.visibility = View.VISIBLE
            input_5.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        }
    }

    /**
     * Same swap as passView, applied to the confirmation field input_6 with its own icon pair.
     */
    fun passViewConfirm(view: View) {
        view.visibility = View.GONE
        if (view == visible_c) {
            invisible_c.visibility = View.VISIBLE
            input_6.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        }
        else if (view == invisible_c) {
            visible_c.visibility = View.VISIBLE
            input_6.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        }
    }

    private fun signUpUser(){
        val fname = input_0.text.toString()
        val lname = input_1.text.toString()
        val idNo = input_2.text.toString()
        val email = input_3.text.toString()
        val phone = input_4.text.toString()
        val password = "${input_5.text}"
        val passwordConfirmation = "${input_6.text}"
        val promoCode = "${input_7.text}"

        // The promo code is left out, so a blank promo still submits; `or` evaluates every isBlank
        // call without short-circuiting.
        if (fname.isBlank() or lname.isBlank() or idNo.isBlank()
            or email.isBlank() or phone.isBlank() or password.isBlank()
            or passwordConfirmation.isBlank() ) {
            Constant.App.showToast("Fill all the fields")
            return
        }

        // An exact string comparison, so "abc" and "abc " count as different.
        if (password != passwordConfirmation){
            Constant.App.showToast("Password don't match")
            return
        }

        // The keys are the field names sent in the JSON body to auth/signup.
        val map = HashMap<String, String>()
        map["fname"] = fname
        map["lname"] = lname
        map["id_no"] = idNo
        map["email"] = email
        map["phone"] = phone
        map["password"] = password
        map["password_confirmation"] = passwordConfirmation
        map["promo_code"] = promoCode

        // Inputs are locked for the duration of the request; doneFetching unlocks them before
        // branching.
        enablePage(false)

        val json = JSONObject(map)
        Constant.App.pushDataToServer(this, "auth/signup", json, object :
            FetchEvents {
            override fun whileFetching(oldCache: JSONArray) {

            }

            @SuppressLint("SetTextI18n")
            override fun doneFetching(
                newData: Boolean,
                appData: Constant.App.AppData
            ) {
                enablePage(true)
                // newData true is taken as success: toast, open Login, finish this screen;
                // otherwise showError reports the failure carried in appData.
                if (newData) {
                    Constant.App.showToast("Account Created Successfully")
                    startActivity(Intent(this@Signup, Login::class.java))
                    finish()
                } else {
                    Constant.App.showError(this@Signup, appData)
                }
            }
        })
    }


    /**
     * true hides the progress bar and restores the "Signup" label, false shows the bar with
     * "Signing up ..."; either way input_0 to input_6 follow state.
     */
    @SuppressLint("SetTextI18n")
    private fun enablePage(state: Boolean){
        progressBar.visibility = if (state) {
            login_text.text = "Signup"
            View.INVISIBLE
        }else{
            login_text.text = "Signing up ..."
            View.VISIBLE
        }

        input_0.isEnabled = state
        input_1.isEnabled = state
        input_2.isEnabled = state
        input_3.isEnabled = state
        input_4.isEnabled = state
        input_5.isEnabled = state
        input_6.isEnabled = state
    }
}
