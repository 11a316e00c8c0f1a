package com.dralelix

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** Job 1: opening the app. */
class OpenAppTest : JobTestBase() {
    @Test
    fun newUserLandsOnLogin() {
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        assertEquals(Login::class.java.name, nextScreen(splash).component!!.className)
    }

    @Test
    fun signedInUserGoesThroughSplashFetchesToDashboard() {
        account("jane@example.com")
        val dashboard = signIn("jane@example.com")
        assertEquals("Jane Doe", dashboard.findViewById<TextView>(R.id.full_name).text.toString())
        assertEquals("Orders", dashboard.findViewById<TextView>(R.id.label_t_summary).text.toString())
    }
}
