/*
 * Drives signup and a wallet top-up through real activities under Robolectric, checking results
 * against the backend through api(). Each screen is reached by clicking a control, taking the
 * Intent nextScreen returns and building the next activity from it, so the steps must run in the
 * order shown. In the deposit test the pending top-up stored under last_top_up_transaction ties
 * together the Wallet card, the Browser and a freshly built Wallet.
 */
package com.dralelix

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dralelix.backend.Backend
import com.dralelix.helper.BrowserClient
import com.dralelix.helper.BrowserInterface
import com.dralelix.ini.Constant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/** Creating an account, and the wallet's deposit completed in the Browser. */
class SignupWalletTest : JobTestBase() {
    @Test
    fun signupFromLoginChecksTheFormThenOpensLogin() {
        val login = launch(Login::class.java)
        login.findViewById<View>(R.id.go_signup_text).performClick()
        val signup = Robolectric.buildActivity(Signup::class.java, nextScreen(login, "Signup")).setup().get()
        // The last two inputs are the password and its confirmation.
        val fields = listOf(R.id.input_0, R.id.input_1, R.id.input_2, R.id.input_3, R.id.input_4, R.id.input_5, R.id.input_6)
            .map { signup.findViewById<EditText>(it) }
        listOf("Sue", "Doe", "1234", "sue@example.com", "0712345678", "secret12", "secret12").zip(fields) { v, f -> f.setText(v) }
        val submit = signup.findViewById<View>(R.id.sign_up_btn)
        // A single space counts as an empty field.
        fields[2].setText(" ")
        submit.performClick()
        assertEquals("Fill all the fields", toast())
        // Only the confirmation now differs, so the next toast can come from the match check
        // alone.
        fields[2].setText("1234"); fields[6].setText("secret13")
        submit.performClick()
        assertEquals("Password don't match", toast())
        fields[6].setText("secret12")
        submit.performClick()
        waitForToast("Account Created Successfully")
        assertEquals(Login::class.java.name, nextScreen(signup, "Login").component!!.className)
        // Logging in with the email as username proves the account was stored, not just that Login
        // opened.
        assertEquals(true, api("auth/login", JSONObject().put("username", "sue@example.com").put("password", "secret12")
            .put("grant_type", "password")).getBoolean("success"))
    }

    @Test
    fun depositLeadsToBrowserWhichClearsThePendingTopUpOncePaid() {
        val token = account("wes@example.com")
        val d = signIn("wes@example.com")
        d.findViewById<View>(R.id.go_wallet).performClick()
        val wallet = Robolectric.buildActivity(Wallet::class.java, nextScreen(d, "Wallet")).setup().get()
        val pending = wallet.findViewById<View>(R.id.complete_deposit)
        assertEquals(View.GONE, pending.visibility)
        wallet.findViewById<View>(R.id.deposit).performClick()
        val deposit = ShadowDialog.getLatestDialog() as AlertDialog
        deposit.findViewById<EditText>(R.id.amount_to_withdraw)!!.setText("500")
        deposit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("pending top-up card") { pending.visibility == View.VISIBLE }
        // While a top-up is pending the deposit button stays disabled; the end of this test shows
        // it enabled again once the top-up is paid.
        assertFalse(deposit.isShowing || wallet.findViewById<View>(R.id.deposit).isEnabled)
        assertEquals("Pending top-up of KES 500.00. Tap to complete it.", wallet.findViewById<TextView>(R.id.pending_text).text.toString())

        pending.performClick()
        val page = nextScreen(wallet, "Browser")
        // The Browser's target comes as JSON in the "data" extra, and its url field is the pay
        // page the WebView must load.
        val url = JSONObject(page.getStringExtra("data")!!).getString("url")
        assertEquals(Browser::class.java.name, page.component!!.className)
        val browser = Robolectric.buildActivity(Browser::class.java, page).setup().get()
        val web = shadowOf(browser.findViewById<WebView>(R.id.loader))
        assertEquals(url, web.lastLoadedUrl)
        // a link on the page redirected before it finishes: no loading overlay is left showing
        val loader = browser.findViewById<WebView>(R.id.loader)
        (web.webViewClient as BrowserClient).run {
            shouldOverrideUrlLoading(loader, "https://api.service.example/pay")
            shouldOverrideUrlLoading(loader, "https://api.service.example/pay/confirm")
            onPageFinished(loader, "https://api.service.example/pay/confirm")
        }
        // getShownDialogs lists every dialog shown so far, so an overlay left open by either
        // redirect would fail here.
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing })
        // what the pay page's button reports, as its script would
        val pay = { (web.getJavascriptInterface("Dralelix") as BrowserInterface)
            .completeTransaction(Regex("completeTransaction\\('(\\w+)'\\)").find(URL(url).readText())!!.groupValues[1]) }
        // Before payment the call shows the error dialog, keeps the stored top-up and credits
        // nothing, so the balance stays 0.00.
        pay()
        assertEquals("We are unable to load your wallet try again later",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNotEquals("{}", Constant.App.getData(browser, "last_top_up_transaction"))
        assertEquals("0.00", api("wallet/balance", token = token).getJSONObject("data").getString("balance"))
        // The last path segment of the pay url is the id payTopUp marks as paid. Repeating the
        // call then clears the stored top-up to "{}" and credits 500.00.
        Backend.payTopUp(url.substringAfterLast('/'))
        pay()
        assertEquals("{}", Constant.App.getData(browser, "last_top_up_transaction"))
        assertEquals("500.00", api("wallet/balance", token = token).getJSONObject("data").getString("balance"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(true, browser.isFinishing)
        // A Wallet built with no Intent reads the cleared state: the card is hidden and deposit is
        // enabled again.
        val again = Robolectric.buildActivity(Wallet::class.java).setup().get()
        assertEquals(View.GONE, again.findViewById<View>(R.id.complete_deposit).visibility)
        assertEquals(true, again.findViewById<View>(R.id.deposit).isEnabled)
    }
}
