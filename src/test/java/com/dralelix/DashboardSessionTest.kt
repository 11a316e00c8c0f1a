/*
 * Exercises the Dashboard's session handling in Robolectric: refreshing the profile, switching
 * role, logging out, logging in again after the server forgets tokens, and the offline cache in
 * Constant.App. Tests change server state through the api helper after sign-in. They then call
 * onRefresh and use waitUntil for the screen or the stored data to catch up. Backend.reset and
 * Backend.stop act on the shared test server, so their effect holds for the rest of the test. The
 * cache is checked against names read from the stub catalogue file.
 */
package com.dralelix

import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dralelix.actions.FetchEvents
import com.dralelix.backend.Backend
import com.dralelix.ini.Constant.App
import com.dralelix.old.SessionManager
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Dashboard, session expiry and the offline cache. */
class DashboardSessionTest : JobTestBase() {
    private fun text(screen: Dashboard, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun dashboardRefreshesSwitchesRoleAndLogsOut() {
        val token = account("jane@example.com")
        val dashboard = signIn("jane@example.com")
        // changed on the server after sign-in: a new name and a second role
        api("updateProfile", JSONObject().put("name", "Janet Doe").put("mobile", "0712345678")
            .put("email", "jane@example.com"), token)
        role(token, "XTON")
        // The refresh completes later, so the test polls for the new name rather than reading it
        // at once.
        dashboard.onRefresh()
        waitUntil("the refreshed profile") { text(dashboard, R.id.full_name) == "Janet Doe" }

        val switch = dashboard.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_switch)
        // The switch item showing after the refresh confirms that the added role reached the
        // screen; its first submenu entry is that role.
        assertTrue(switch.isVisible)
        val truckOwner = switch.subMenu!!.getItem(0)
        assertEquals("Truck Owner", truckOwner.title.toString())
        dashboard.onOptionsItemSelected(truckOwner)
        // Switching restarts the screen: the old Dashboard finishes, and its started intent builds
        // a Dashboard in the new role.
        val restart = nextScreen(dashboard)
        assertEquals(Dashboard::class.java.name, restart.component!!.className)
        assertTrue(dashboard.isFinishing)
        val owner = Robolectric.buildActivity(Dashboard::class.java, restart).setup().get()
        // The role label keeps its leading space and tilde.
        assertEquals(" ~Truck Owner", text(owner, R.id.account_type))
        assertEquals("Trucks", text(owner, R.id.label_t_summary))

        // Logout opens Login and leaves no session: the login flag is off and the stored app data
        // is empty.
        shadowOf(owner).clickMenuItem(R.id.action_logout_out)
        assertEquals(Login::class.java.name, nextScreen(owner).component!!.className)
        assertFalse(SessionManager(owner).isLoggedIn)
        assertTrue(App.userIsNotLoggedIn(owner))
        assertEquals(0, App.getAppData(owner).length())
    }

    @Test
    fun corporateClientsPullEndsWithTheNameChangedOnTheBackend() {
        val token = account("cora@example.com")
        // The form with five inputs and a certificate file adds a role, which then comes first in
        // the switch submenu.
        form("", token, "certificate_file", *(1..5).map { "input$it" to "x$it" }.toTypedArray())
        val first = signIn("cora@example.com")
        first.onOptionsItemSelected(first.menu.findItem(R.id.action_switch).subMenu!!.getItem(0))
        val corporate = Robolectric.buildActivity(Dashboard::class.java, nextScreen(first)).setup().get()
        assertEquals(" ~Corporate Client", text(corporate, R.id.account_type))
        api("updateProfile", JSONObject().put("name", "Cora Ltd").put("mobile", "0712345678")
            .put("email", "cora@example.com"), token)
        val refresh = corporate.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // Refreshing is set by hand as a pull would set it; the test passes only once onRefresh
        // clears it.
        refresh.isRefreshing = true // the pull gesture
        corporate.onRefresh()
        waitUntil("the pull to end") { !refresh.isRefreshing }
        assertEquals("Cora Ltd", text(corporate, R.id.full_name))
    }

    @Test
    fun expiredSessionAsksForThePasswordAndLogsInAgain() {
        account("jane@example.com")
        val dashboard = signIn("jane@example.com")
        val handshake = dashboard.getSharedPreferences("handshake", Context.MODE_PRIVATE)
        val old = handshake.getString("accessToken", null)
        Backend.reset() // the server forgets every token; the account is made again
        account("jane@example.com")
        dashboard.onRefresh()
        // The prompt counts only when App.shown is set and the latest dialog is showing.
        waitUntil("the password prompt") { App.shown && ShadowDialog.getLatestDialog()?.isShowing == true }
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        val password = prompt.findViewById<TextInputEditText>(R.id.password)!!

        password.setText("wrong")
        // A wrong password shows the error toast and keeps the prompt open for another try.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForToast("Invalid username or password")
        assertTrue(prompt.isShowing)

        password.setText("secret12")
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the prompt to close") { !prompt.isShowing }
        val fresh = handshake.getString("accessToken", null)
        // A successful retry stores a new access token, which the server accepts, and App.shown is
        // cleared.
        assertNotEquals(old, fresh)
        assertTrue(api("profile", token = fresh).getBoolean("success"))
        assertFalse(App.shown)
    }

    @Test
    fun offlineFetchGetsTheLastGoodRowsAndClassDataIsKept() {
        account("jane@example.com")
        val dashboard = signIn("jane@example.com")
        Backend.stop() // no answer at all; the next test's start brings it back
        var cached: JSONArray? = null
        var answer: App.AppData? = null
        // whileFetching hands over the cached rows, and doneFetching hands over the outcome, which
        // fails here because the server is stopped.
        App.fetchApplicationData(App.Type.TYPES, object : FetchEvents {
            override fun whileFetching(oldCache: JSONArray) { cached = oldCache }
            override fun doneFetching(newData: Boolean, appData: App.AppData) { answer = appData }
        }, dashboard)
        waitUntil("the failed fetch") { answer != null }
        assertFalse(answer!!.isSuccessful)
        val types = JSONObject(File("stubs/server/catalogue.json").readText()).getJSONArray("materialTypes")
        fun names(rows: JSONArray) = (0 until rows.length()).map { rows.getJSONObject(it).getString("name") }
        // Both the rows passed to whileFetching and the rows read from the local database match
        // the catalogue's materialTypes by name.
        assertEquals(names(types), names(cached!!))
        assertEquals(names(types), names(App.getDbData(dashboard, App.Type.TYPES)))

        // The stored class data still holds the profile from sign-in.
        val classData = App.getAppData(dashboard)
        assertEquals("Jane Doe", classData.getJSONObject("profile").getString("full_name"))
        App.saveClassData(dashboard, classData.put("note", "first"))
        App.saveClassData(dashboard, classData.put("note", "second")) // the one row updated, not a second
        assertEquals("second", App.getAppData(dashboard).getString("note"))
    }
}
