/*
 * Robolectric tests of rules the app relies on. They cover how a server answer becomes App.AppData
 * and how the password prompt counts failures and signs out. They also cover how saved values read
 * back, and how DbDataRead handles a failed read. The password test shares a list of answers with
 * a listener and waits on it between attempts.
 */
package com.dralelix

import androidx.appcompat.app.AlertDialog
import com.dralelix.helper.Authenticate
import com.dralelix.ini.DbDataRead
import com.dralelix.ini.Constant.App
import com.dralelix.old.SessionManager
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mindrot.jbcrypt.BCrypt
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The rules the Dashboard, session and cache jobs rest on. */
class AppRulesTest : JobTestBase() {
    /**
     * A getter, so each use gets the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun appDataOnGoodFailedAndMissingAnswers() {
        // A successful answer exposes its flag, its message and its data object as sent.
        val good = App.AppData("""{"success":true,"message":"Logged in","data":{"token_type":"Bearer"}}""")
        assertTrue(good.isSuccessful)
        assertEquals("Logged in", good.message)
        assertEquals("Bearer", good.data.getString("token_type"))
        // For a failed answer, the test expects the server message to be readable from data under
        // "message" as well.
        val failed = App.AppData("""{"success":false,"message":"Invalid username or password","data":{}}""")
        assertFalse(failed.isSuccessful)
        assertEquals("Invalid username or password", failed.data.getString("message"))
        // Neither a missing answer nor a body that is not JSON may count as success, and each must
        // still carry a non-blank message to show.
        for (none in listOf(App.AppData(), App.AppData("<html>502 Bad Gateway</html>"))) {
            assertFalse(none.isSuccessful)
            assertTrue(none.data.getString("message").isNotBlank())
        }
    }

    @Test
    fun passwordCheckPassesFailsAndSignsOutAfterTheSixthFailure() {
        // The stored password is a bcrypt hash with cost 4, low enough to keep each check quick.
        SessionManager(app).createLoginSession("jane@example.com", BCrypt.hashpw("secret12", BCrypt.gensalt(4)), "t")
        val screen = launch(Login::class.java)
        val answers = ArrayList<App.AppData>()
        // The list is read and written under its own lock, because answers may arrive on a thread
        // other than the test's.
        val heard = object : Authenticate {
            override fun onAuthenticated(appData: App.AppData) { synchronized(answers) { answers.add(appData) } }
        }
        fun prompt(): AlertDialog {
            App.authenticateUser(heard, screen)
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        fun attempt(dialog: AlertDialog, password: String): App.AppData {
            val field = dialog.findViewById<TextInputEditText>(R.id.password)!!
            val before = answers.size
            field.setText(password)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The wait needs both a new answer and the field enabled again, so the next attempt
            // starts only when the previous check has fully ended.
            waitUntil("the password check") { synchronized(answers) { answers.size > before } && field.isEnabled }
            return answers.last()
        }

        val first = prompt()
        val wrong = attempt(first, "wrong")
        assertFalse(wrong.isSuccessful)
        assertEquals("Invalid password", wrong.message)
        assertTrue(first.isShowing)
        // The right password closes the dialog and resets the failure count to 0.
        assertTrue(attempt(first, "secret12").isSuccessful)
        assertFalse(first.isShowing)
        assertEquals(0, App.invalidAttempts)

        val second = prompt()
        // In a fresh prompt, five wrong passwords keep the session; the sixth signs out and
        // finishes the screen.
        repeat(5) { assertFalse(attempt(second, "wrong$it").isSuccessful) }
        assertTrue(SessionManager(app).isLoggedIn)
        assertFalse(attempt(second, "wrong5").isSuccessful)
        assertFalse(SessionManager(app).isLoggedIn)
        assertTrue(screen.isFinishing)
        assertEquals(0, App.invalidAttempts) // the next session starts over
    }

    @Test
    fun getDataDefaultsToAnEmptyObject() {
        // A key never saved reads back as the text {}, not as null.
        assertEquals("{}", App.getData(app, "last_top_up_transaction"))
        App.saveData(app, "track_order", "0000")
        // A second save under the same key replaces the first.
        App.saveData(app, "track_order", "42_7")
        assertEquals("42_7", App.getData(app, "track_order"))
    }

    @Test
    fun aFailedReadWithoutAMessageGivesNoRows() {
        val rows = Ref.ObjectRef<JSONArray?>()
        // An error with no message: the stale row passed in must not reach rows, which must end up
        // as an empty array.
        DbDataRead(rows).onComplete(IllegalStateException(), JSONArray().put("stale"))
        assertEquals(0, rows.element!!.length())
    }
}
