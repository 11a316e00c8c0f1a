/*
 * Checks where opening the app leads: straight to Login when nothing is stored, to an error dialog
 * when Splash cannot reach the backend, and to the Dashboard after a real sign-in.
 */
package com.dralelix

import android.view.View
import android.widget.TextView
import com.dralelix.backend.Backend
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** Opening the app. */
class OpenAppTest : JobTestBase() {
    @Test
    fun newUserLandsOnLogin() {
        // With no Intent and no stored session, Splash is expected to ask for Login next.
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        assertEquals(Login::class.java.name, nextScreen(splash).component!!.className)
    }

    @Test
    fun splashTellsWhenTheProfileOfANewSignInCannotBeFetched() {
        account("jane@example.com")
        val login = launch(Login::class.java)
        login.findViewById<TextInputEditText>(R.id.username).setText("jane@example.com")
        login.findViewById<TextInputEditText>(R.id.password).setText("secret12")
        login.findViewById<View>(R.id.login_btn).performClick()
        val splash = nextScreen(login, "Splash")
        // The backend stops only after Login has started Splash. The sign-in has already
        // succeeded, so only Splash's own fetches fail.
        Backend.stop()
        Robolectric.buildActivity(Splash::class.java, splash).setup()
        waitUntil("the error") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)
            ?.text?.toString() == "Could not reach the server" }
    }

    @Test
    fun signedInUserGoesThroughSplashFetchesToDashboard() {
        account("jane@example.com")
        val dashboard = signIn("jane@example.com")
        // The name comes from the fname and lname that account() signed up with.
        assertEquals("Jane Doe", dashboard.findViewById<TextView>(R.id.full_name).text.toString())
        assertEquals("Orders", dashboard.findViewById<TextView>(R.id.label_t_summary).text.toString())
    }
}
