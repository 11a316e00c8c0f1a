/*
 * Sets up every screen test and gives it shared helpers. A @Before step resets the backend and the
 * app-wide Constant.App state. The helpers then build Robolectric activities and call the backend
 * over plain HTTP. Robolectric never builds the screens an activity starts, so tests take each
 * requested Intent with nextScreen and build it themselves with launch or buildActivity. Every
 * wait, whether for a toast, the next screen or the end of signIn, goes through waitUntil's loop.
 */
package com.dralelix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.dralelix.backend.Backend
import com.dralelix.ini.Constant
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** Starts the backend stand-in for each test and drives the app the way a user does. */
@RunWith(RobolectricTestRunner::class)
abstract class JobTestBase {
    @Before
    fun startBackend() {
        // JUnit runs this before each test of every subclass, so start and then reset are called
        // once per test.
        Backend.start()
        Backend.reset()
        // App is one object for the whole test run: what one test left there must not leak into the next
        Constant.App.shown = false
        Constant.App.invalidAttempts = 0
        Constant.App.user = JSONObject()
        Constant.App.selectedBuyData = JSONObject()
        Constant.App.productSelected = JSONObject()
        // and no screen's communicator is left set, as on a fresh start
        Constant.App::class.java.getDeclaredField("communicator").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs every task already due on Robolectric's main looper. It does not move the looper clock
     * forward, so delayed posts stay queued.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds: network answers arrive on other threads. */
    fun waitUntil(what: String, timeoutMs: Long = 15000, done: () -> Boolean) {
        // The deadline uses the real clock. With the default 15000 ms and 20 ms sleeps, that
        // allows roughly 750 checks before the test fails.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling before each check lets queued main-thread work, such as a posted network
            // callback, change the state that [done] reads.
            idle()
            if (done()) return
            // fail throws an AssertionError, which is the only way out of the loop besides [done]
            // returning true.
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun <T : Activity> launch(screen: Class<T>, data: JSONObject? = null): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), screen)
        // The payload travels as JSON text under the extra key "data". When [data] is null, no
        // extra is set.
        if (data != null) intent.putExtra("data", data.toString())
        // setup takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** The next screen the app asked to open, waiting for it. */
    fun nextScreen(from: Activity, what: String = "next screen"): Intent {
        var next: Intent? = null
        // Robolectric hands out each started Intent only once, so a second call waits for a newer
        // Intent instead of returning the same one.
        waitUntil(what) { next = shadowOf(from).nextStartedActivity; next != null }
        // This is never null here, because waitUntil only returns after the lambda has seen an
        // Intent.
        return next!!
    }

    /**
     * Returns null when no toast has been shown.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * The message is built once, at the call, so "last" names the toast showing when the wait
     * began, not the one showing at the time-out.
     */
    fun waitForToast(text: String) = waitUntil("toast '$text' (last: ${toast()})") { toast() == text }

    /** A plain HTTP call to the backend, as another user's device would make it. */
    fun api(path: String, body: JSONObject = JSONObject(), token: String? = null): JSONObject {
        val connection = URL("http://127.0.0.1:8765/api/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // When [token] is null, no Authorization header is sent.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reading responseCode sends the request. Answers of 400 and above are read from
        // errorStream so their JSON bodies still parse. A body that is not a JSON object throws
        // JSONException.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    /** An account made on the backend; returns its access token. */
    fun account(email: String, password: String = "secret12", phone: String = "0712345678"): String {
        // The signup answer is ignored, so login still runs when the email already exists.
        api("auth/signup", JSONObject().put("fname", "Jane").put("lname", "Doe").put("id_no", "1234")
            .put("email", email).put("phone", phone).put("password", password)
            .put("password_confirmation", password).put("promo_code", ""))
        // Login takes the email as its username. getJSONObject throws when the answer has no data
        // object, which fails the test here.
        return api("auth/login", JSONObject().put("username", email).put("password", password)
            .put("client_id", "2").put("client_secret", "YOUR_CLIENT_SECRET").put("grant_type", "password"))
            .getJSONObject("data").getString("access_token")
    }

    /** Adds a role to the account on the backend, with the fields AddRole sends for it. */
    fun role(token: String, code: String) {
        // Any code other than XDRI and XSUP gets the third form, with sacco member number, sacco
        // and KRA pin.
        val form = when (code) {
            "XDRI" -> JSONObject().put("competence_number", "C-100").put("truck_registration", "KAA 001A")
                .put("sacco_number", "1")
            "XSUP" -> JSONObject().put("name", "Stones Ltd").put("kra_pin", "P051").put("materials", org.json.JSONArray())
            else -> JSONObject().put("sacco_member_number", "M-7").put("sacco", "Wamasaa Transporters Sacco")
                .put("kra_pin", "P052")
        }
        // put returns the same object, so role_id is added to the chosen form and sent along with
        // it.
        api("roles", form.put("role_id", code), token)
    }

    /** A multipart post with one file part, as the app's uploads send it. */
    fun form(path: String, token: String, file: String, vararg fields: Pair<String, String>) {
        val c = URL("http://127.0.0.1:8765/api/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B0")
        c.setRequestProperty("Authorization", "Bearer $token")
        // Each part opens with the boundary named in the header, and the body closes with that
        // boundary followed by two dashes.
        val part = "--B0\r\nContent-Disposition: form-data; name="
        // Each field becomes one text part, in order, followed by one file part named [file] with
        // a fixed file name and a short PDF-like body. For example, the pair ("a" to "1") gives
        // the boundary line, name="a", a blank line, then 1.
        c.outputStream.use { out -> out.write((fields.joinToString("") { "$part\"${it.first}\"\r\n\r\n${it.second}\r\n" } +
            "$part\"$file\"; filename=\"f.pdf\"\r\n\r\n%PDF\r\n--B0--\r\n").toByteArray()) }
        // The answer is read from inputStream, so an error status throws IOException before
        // success is checked.
        assertTrue(JSONObject(c.inputStream.bufferedReader().readText()).getBoolean("success"))
    }

    /** Signs in on the Login screen, then follows Splash's fetches to the Dashboard. */
    fun signIn(email: String, password: String = "secret12"): Dashboard {
        // The account must already exist on the backend. Only Login is launched directly.
        val login = launch(Login::class.java)
        login.findViewById<TextInputEditText>(R.id.username).setText(email)
        login.findViewById<TextInputEditText>(R.id.password).setText(password)
        login.findViewById<View>(R.id.login_btn).performClick()
        // Login's click asks for Splash, which Robolectric does not build, so it is built here
        // from that Intent. Dashboard is handled the same way.
        val splash = Robolectric.buildActivity(Splash::class.java, nextScreen(login, "Splash")).setup().get()
        val dashboard = nextScreen(splash, "Dashboard")
        return Robolectric.buildActivity(Dashboard::class.java, dashboard).setup().get()
    }
}
