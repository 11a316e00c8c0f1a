/*
 * Drives the Dashboard through Robolectric for the pay popup and for the supplier, truck owner and
 * driver roles, against a local test backend. Each test seeds server state through the JobTestBase
 * helpers and direct HTTP requests. It then signs in, restarts the Dashboard in a role with
 * switchTo, and acts on list rows, popup menus and dialogs. The private helpers share one pattern:
 * let the main looper settle, then read the latest dialog or popup menu that Robolectric recorded.
 * Each call therefore acts on whatever the previous click opened, so the order of clicks and reads
 * matters. Results are checked twice: in the row texts on screen, and in what the profile and
 * sellings endpoints report.
 */
package com.dralelix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dralelix.ini.Constant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.net.HttpURLConnection
import java.net.URL

/** The pay popup and the supplier's, truck owner's and driver's Dashboard. */
class DashboardRolesTest : JobTestBase() {
    /**
     * Always the most recently shown dialog, so it must be read right after the click that opened
     * it; any later dialog replaces it.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Confirm prompts that follow a menu choice are answered this way, with the positive button
     * unless another button constant is passed.
     */
    private fun press(button: Int = AlertDialog.BUTTON_POSITIVE) = dialog().getButton(button).performClick()

    /** Picks the latest popup menu's items by title, a submenu's after its parent's. */
    private fun choose(vararg titles: String) {
        // Each title is matched in the current menu, which starts as the popup's own;
        // choose("Aggregates", "Sand") picks Sand inside the Aggregates submenu.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        var menu: Menu = popup.menu
        for (title in titles) {
            // first throws NoSuchElementException when no item has the title, which fails the test
            // at the missing choice.
            val item = (0 until menu.size()).map(menu::getItem).first { it.title.toString() == title }
            // The click goes through the shadow's recorded listener, so the popup never needs to
            // be laid out or drawn.
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
            item.subMenu?.let { menu = it }
        }
    }

    /** The Dashboard menu's role switch; the screen restarts in the new role. */
    private fun switchTo(d: Dashboard, role: String): Dashboard {
        // Pending work must finish first so the options menu and its role submenu exist before
        // they are read.
        idle()
        val roles = d.menu.findItem(R.id.action_switch).subMenu!!
        // Selecting a role finishes this screen and starts a new Dashboard. That started intent is
        // built into a fully set-up activity, which callers use in place of the old one.
        d.onOptionsItemSelected((0 until roles.size()).map(roles::getItem).first { it.title == role })
        return Robolectric.buildActivity(Dashboard::class.java, nextScreen(d, "Dashboard as $role")).setup().get()
    }

    private fun rows(a: Activity, list: Int): List<View> {
        idle()
        val rv = a.findViewById<RecyclerView>(list)
        // RecyclerView binds views only after measure and layout. The 1000 by 2000 box gives each
        // row these tests create a view holder; a row left unbound would make
        // findViewHolderForAdapterPosition return null and the !! throw.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun texts(a: Activity, list: Int, vararg ids: Int) =
        rows(a, list).map { r -> ids.joinToString(":") { r.findViewById<TextView>(it).text.toString() } }

    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /** Seeds a truck the way AddTruck sends it: multipart with the logbook file. */
    private fun truck(token: String, plate: String) {
        // The boundary separates the parts, so it must not occur inside any field value.
        val b = "jobBoundary"
        val c = URL("http://127.0.0.1:8765/api/trucks").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$b")
        c.setRequestProperty("Authorization", "Bearer $token")
        val fields = mapOf("registration_number" to plate, "make_model" to "Isuzu FVZ", "tonnage" to "3")
        // Each field becomes one part with CRLF line ends and a blank line before its value; the
        // logbook file part follows, and --boundary-- closes the body.
        val body = fields.map { "--$b\r\nContent-Disposition: form-data; name=\"${it.key}\"\r\n\r\n${it.value}\r\n" }
            .joinToString("") + "--$b\r\nContent-Disposition: form-data; name=\"logbook_file\"; filename=\"l.pdf\"\r\n\r\nPDF\r\n--$b--\r\n"
        c.outputStream.use { it.write(body.toByteArray()) }
        // Reading inputStream sends the request, and HttpURLConnection throws there on an error
        // status, so a rejected truck fails the test at this line.
        assertEquals(true, JSONObject(c.inputStream.bufferedReader().readText()).getBoolean("success"))
    }

    private fun roleDetails(token: String, code: String): JSONObject {
        // Walks data.user.roles from the profile and returns the details of the first role with
        // the code; first throws if the account lacks that role.
        val roles = api("profile", token = token).getJSONObject("data").getJSONObject("user").getJSONArray("roles")
        return (0 until roles.length()).map(roles::getJSONObject).first { it.getString("code") == code }.getJSONObject("details")
    }

    @Test
    fun payPopupNeedsAmountAndAccount() {
        account("pat@example.com")
        val d = signIn("pat@example.com")
        d.findViewById<View>(R.id.go_pay).performClick()
        val pay = dialog()
        pay.findViewById<EditText>(R.id.amount_to_pay)!!.setText("1500")
        // With only the amount filled, the popup stays open and shows the toast; once the account
        // is filled too, the same press closes it.
        press()
        assertEquals("Please fill in all information", toast())
        assertEquals(true, pay.isShowing)
        pay.findViewById<EditText>(R.id.account_number)!!.setText("ACC-1")
        press()
        assertFalse(pay.isShowing)
    }

    @Test
    fun supplierPausesAddsDeletesAndResumesSupplies() {
        val token = account("sam@example.com")
        role(token, "XSUP")
        // One supply is seeded before sign-in, so the supplier list opens with a single online
        // row.
        api("suppliers/materials", JSONObject().put("materials", JSONArray().put(JSONObject().put("material_item_id", "12")
            .put("material_detail_id", "121").put("material_class_id", "123").put("material_location", "Mlolongo"))), token)
        val d = switchTo(signIn("sam@example.com"), "Supplier")
        assertEquals(listOf("Ballast:online"), texts(d, R.id.all_supplies, R.id.item, R.id.state))

        // A short click on a supply row opens its popup menu, and the chosen action is then
        // confirmed in a dialog.
        rows(d, R.id.all_supplies)[0].performClick(); choose("Pause"); press()
        waitForToast("Supply paused successful")
        assertEquals(listOf("Ballast:offline"), texts(d, R.id.all_supplies, R.id.item, R.id.state))
        // Pausing removes the supply from the server's materials list, while the screen keeps it
        // as an offline row.
        assertEquals(0, roleDetails(token, "XSUP").getJSONArray("materials").length())

        d.findViewById<View>(R.id.add_supply).performClick()
        choose("Aggregates", "Sand")
        val popup = dialog()
        // Clicks the trailing icon of a dropdown field, which either opens that field's option
        // menu or shows a toast.
        val icon = { drop: Int -> popup.findViewById<View>(drop)!!.findViewById<View>(R.id.text_input_end_icon).performClick() }
        // The real selection is kept here and restored below, so the blank-selection checks do not
        // lose the Sand pick.
        val picked = Constant.App.selectedBuyData
        Constant.App.selectedBuyData = JSONObject().put("selectedMaterialId", "") // as Buy.clearSelection leaves it
        icon(R.id.detail_drop); assertEquals("Please select Material first", toast())
        icon(R.id.classes_drop); assertEquals("Please select Material first", toast())
        Constant.App.selectedBuyData = picked
        icon(R.id.detail_drop); choose("Pit sand")
        icon(R.id.classes_drop); choose("Fine")
        popup.findViewById<EditText>(R.id.location)!!.setText("Juja")
        popup.findViewById<View>(R.id.update_supply)!!.performClick()
        waitForToast("Material added successfully")
        assertFalse(popup.isShowing)
        // The new supply is listed first, above the paused one.
        assertEquals(listOf("Sand:online", "Ballast:offline"), texts(d, R.id.all_supplies, R.id.item, R.id.state))
        assertEquals("Pit sand", roleDetails(token, "XSUP").getJSONArray("materials").getJSONObject(0).getString("detail"))

        rows(d, R.id.all_supplies)[0].performClick(); choose("Delete"); press()
        waitForToast("Supply deleted successful")
        assertEquals(listOf("Ballast:offline"), texts(d, R.id.all_supplies, R.id.item, R.id.state))

        // After the delete only the paused Ballast row is left, so resuming it leaves exactly one
        // material on the server.
        rows(d, R.id.all_supplies)[0].performClick(); choose("Resume"); press()
        waitForToast("Supply resumed successfully")
        assertEquals(listOf("Ballast:online"), texts(d, R.id.all_supplies, R.id.item, R.id.state))
        val kept = roleDetails(token, "XSUP").getJSONArray("materials")
        assertEquals("Ballast 1/2 inch", kept.getJSONObject(0).run { getString("item") + " " + getString("detail") })
        assertEquals(1, kept.length())
    }

    @Test
    fun supplySavedWithItsClassLeftOutJoinsTheList() {
        role(account("sam@example.com"), "XSUP")
        val d = switchTo(signIn("sam@example.com"), "Supplier")
        d.findViewById<View>(R.id.add_supply).performClick()
        choose("Aggregates", "Sand")
        val popup = dialog()
        // Only the detail is picked and the class dropdown is never opened, yet the supply is
        // still saved and listed.
        popup.findViewById<View>(R.id.detail_drop)!!.findViewById<View>(R.id.text_input_end_icon).performClick()
        choose("Pit sand")
        popup.findViewById<EditText>(R.id.location)!!.setText("Juja")
        popup.findViewById<View>(R.id.update_supply)!!.performClick()
        waitForToast("Material added successfully")
        assertEquals(listOf("Sand:online"), texts(d, R.id.all_supplies, R.id.item, R.id.state))
    }

    @Test
    fun truckOwnerLinksUnlinksAndDeletesTrucks() {
        val token = account("tom@example.com")
        role(token, "XTON")
        // Two trucks make two rows, so the link, unlink and delete steps can show that they touch
        // only the chosen row.
        truck(token, "KAA 100A"); truck(token, "KAB 200B")
        // The driver account whose phone number the link dialog looks up.
        account("dan@example.com", phone = "0733000111")
        val d = switchTo(signIn("tom@example.com"), "Truck Owner")
        assertEquals(listOf("KAA 100A:Not Linked", "KAB 200B:Not Linked"), texts(d, R.id.all_trucks, R.id.plate, R.id.driver))

        // Truck rows open their menu on a long click, while supply rows use a short click.
        rows(d, R.id.all_trucks)[0].performLongClick(); choose("Link Driver")
        val link = dialog()
        // The short number is rejected before any request is sent; the same number in +254 form is
        // then accepted.
        link.findViewById<EditText>(R.id.input_0)!!.setText("07330001")
        link.findViewById<View>(R.id.ok_btn)!!.performClick()
        assertEquals("Please enter a valid phone number", toast())
        link.findViewById<EditText>(R.id.input_0)!!.setText("+254733000111")
        link.findViewById<View>(R.id.ok_btn)!!.performClick()
        waitForToast("linking of driver successful")
        // Only the first row changes, from Not Linked to the linked driver's name.
        assertEquals(listOf("KAA 100A:Jane", "KAB 200B:Not Linked"), texts(d, R.id.all_trucks, R.id.plate, R.id.driver))

        rows(d, R.id.all_trucks)[0].performLongClick(); choose("Unlink Driver"); press()
        waitForToast("Unlinking of Driver successful")
        assertEquals(listOf("KAA 100A:Not Linked", "KAB 200B:Not Linked"), texts(d, R.id.all_trucks, R.id.plate, R.id.driver))

        rows(d, R.id.all_trucks)[1].performLongClick(); choose("Delete"); press()
        waitForToast("Truck deleted successful")
        assertEquals(listOf("KAA 100A:Not Linked"), texts(d, R.id.all_trucks, R.id.plate, R.id.driver))
        // Deleting the second truck leaves one truck both on screen and in the role's server
        // details.
        assertEquals(1, roleDetails(token, "XTON").getJSONArray("trucks").length())
    }

    @Test
    fun driverWhoGrantsLocationEndsWithNoPromptShowing() {
        role(account("dan@example.com", phone = "0733000111"), "XDRI")
        val app = RuntimeEnvironment.getApplication()
        // The GPS provider is turned on in the shadow location service before the screen opens.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val d = switchTo(signIn("dan@example.com"), "Driver")
        // opened (onCreate, then onResume), it asks once: a second request would be answered at once as denied
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing })
        // The permission is granted in the shadow app first; the result is then delivered to the
        // screen, after which no dialog may still be showing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        grantInTheSystemDialog(d)
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing })
    }

    /** Answers the permission request the screen started, as the system's dialog does on Allow. */
    private fun grantInTheSystemDialog(d: Dashboard) {
        // Other intents started for a result are skipped until the permission request is found; if
        // none is found, the test fails.
        var request = shadowOf(d).nextStartedActivityForResult
        while (request.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS") request = shadowOf(d).nextStartedActivityForResult
        // The result carries the names and results arrays under the extras that the permission
        // request contract reads, with PERMISSION_GRANTED for fine location.
        shadowOf(d).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_GRANTED)))
        idle()
    }

    @Test
    fun driverCancelsALoadThenCompletesADelivery() {
        val driver = account("dan@example.com", phone = "0733000111")
        role(driver, "XDRI")
        // A load request registered before sign-in makes the selling badge show when the Dashboard
        // opens.
        val load = JSONObject().put("material_item", "11").put("material_quantity", "10")
        api("sellings/register", load, driver)
        // Granting the permission up front keeps a permission prompt from being the latest dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val d = switchTo(signIn("dan@example.com"), "Driver")
        assertEquals(true, visible(d, R.id.badge_selling))
        val sell = d.findViewById<View>(R.id.go_sell_top)
        // Reads the latest popup window afresh at each call, so each click on the sell button is
        // matched with the window it opened.
        val window = { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView }

        sell.performClick()
        window().findViewById<View>(R.id.cancel).performClick(); press()
        waitUntil("load cancelled") { !visible(d, R.id.badge_selling) }
        // The cancel is checked on the server too, through the first load request's status_id.
        assertEquals(2, api("sellings", token = driver).getJSONObject("data").getJSONArray("loadRequests").getJSONObject(0).getInt("status_id"))

        // A second load, plus an order from a client account that the driver is then set to
        // deliver.
        api("sellings/register", load, driver)
        val client = account("cli@example.com", phone = "0744000111")
        val order = api("orders/create", JSONObject().put("selectedServiceId", "1").put("selectedMaterialId", "11")
            .put("enteredUnitFigure", "10").put("clientLocation", "-1.2921,36.8219"), client).getJSONObject("data").getJSONObject("order")
        api("orders/${order.getString("id")}/deliver", token = driver)
        d.onRefresh()
        waitUntil("delivering badge") { visible(d, R.id.badge_delivering) }
        // The tracked order is stored as orderId_lastId; for example, order 7 with d.last id 3
        // gives "7_3". The same string reaches DriverDelivery as track_path.
        assertEquals(order.getString("id") + "_" + d.last.getString("id"), Constant.App.getData(d, "track_order"))
        press() // "Resume Delivery"
        assertFalse(dialog().isShowing)
        val delivery = nextScreen(d, "DriverDelivery")
        assertEquals(DriverDelivery::class.java.name, delivery.component!!.className)
        assertEquals(order.getString("id") + "_" + d.last.getString("id"), JSONObject(delivery.getStringExtra("data")!!).getString("track_path"))

        sell.performClick()
        window().findViewById<View>(R.id.complete_delivery).performClick()
        val complete = dialog()
        complete.findViewById<View>(R.id.ok_btn)!!.performClick()
        // An empty submit shows the toast and leaves the dialog open.
        assertEquals("Fill in all the fields", toast())
        // The OTP comes from the first delivery of the client's first order.
        val otp = api("orders", token = client).getJSONObject("data").getJSONArray("orders").getJSONObject(0)
            .getJSONArray("deliveries").getJSONObject(0).getString("otp")
        // input_0 takes the OTP, and input_1 to input_4 take the questionnaire values checked at
        // the end.
        listOf(R.id.input_0 to otp, R.id.input_1 to "25000", R.id.input_2 to "0", R.id.input_3 to "1", R.id.input_4 to "0")
            .forEach { complete.findViewById<EditText>(it.first)!!.setText(it.second) }
        complete.findViewById<View>(R.id.ok_btn)!!.performClick()
        waitForToast("Delivery completed successfully")
        assertFalse(complete.isShowing || visible(d, R.id.badge_delivering))
        val done = api("sellings", token = driver).getJSONObject("data").getJSONArray("loadRequests").getJSONObject(0)
        assertEquals(4, done.getInt("status_id"))
        // The questionnaire is stored as a JSON string; its four values, joined by spaces in this
        // key order, must equal the inputs.
        assertEquals("25000 0 1 0", JSONObject(done.getString("questionnaire")).run {
            listOf("money_collected", "coins_left", "number_of_packages", "amount_wasted").joinToString(" ") { getString(it) } })
    }
}
