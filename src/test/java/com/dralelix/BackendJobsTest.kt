/*
 * Robolectric tests of the main user journeys: registering a load for sale, the orders list, the
 * wallet, the profile and roles, and accepting or declining an order from a notification. Each
 * test first sets up accounts and data through api calls. It then drives real activities and
 * dialogs by tapping views, picking popup entries and pulling refresh layouts. Finally it checks
 * both what the screens show and what the backend holds. The helpers at the end wrap repeated
 * steps: reaching a driver's Dashboard or Sell screen, building the next started activity, and
 * laying a list out so that its child count gives the row count.
 */
package com.dralelix

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dralelix.backend.Backend
import com.dralelix.helper.NotificationHandler
import com.dralelix.ini.Constant
import com.jallebex.twirrylibrary.database.finalizers.Read
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** Selling a load, the orders list, the wallet, the profile, accepting an order and the notification actions, against the backend stand-in. */
class BackendJobsTest : JobTestBase() {
    /**
     * Read each time, so it always gives the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A shared order request; tests that need another material copy it first, since put would
     * change this object for every later use.
     */
    private val sand = JSONObject().put("selectedServiceId", "1").put("selectedMaterialId", "11")
        .put("enteredUnitFigure", "10").put("clientLocation", "-1.28,36.82")

    @Test
    fun driverRegistersLoadWithSupplierPicked() {
        // The material type and then the material are picked from the popup that leads to Sell.
        val (token, sell) = sell("Aggregates", "Sand")
        sell.tap(R.id.detail_drop); pick("River sand")
        sell.tap(R.id.classes_drop); pick("Coarse")
        assertEquals("Tonnes", sell.text(R.id.unit)) // the one unit is taken at once
        sell.tap(R.id.submit)
        // Submitting now, with no supplier chosen and no quantity, must be refused with this
        // toast.
        waitForToast("Select all required field")

        sell.tap(R.id.select_1)
        sell.tap(R.id.supplier_search)
        val suppliers = open<SupplierSelect>(sell)
        val list = suppliers.findViewById<RecyclerView>(R.id.supplier_list)
        // The supplier list fills only after a pull, and two suppliers are expected.
        pull(suppliers.findViewById(R.id.refresh))
        waitUntil("the suppliers of sand") { rows(list) == 2 }
        // setQuery fires the search view's text-change listener even without submitting, so the
        // list is expected to narrow to one row at once.
        suppliers.findViewById<SearchView>(R.id.search_bar).setQuery("juja", false)
        assertEquals(1, rows(list))
        // Tapping the row picks that supplier, closes the search screen and writes the name back
        // into Sell.
        list.getChildAt(0).performClick()
        assertTrue(suppliers.isFinishing)
        assertEquals("Juja Stones", sell.text(R.id.supplier))

        sell.type(R.id.unit_figure, "12")
        sell.tap(R.id.submit)
        // The preview dialog must show the typed quantity before anything is sent.
        val preview = ShadowDialog.getLatestDialog()
        assertEquals("12", preview.findViewById<TextView>(R.id.material_quantity).text.toString())
        preview.tap(R.id.proceed)
        waitForToast("Load registered")
        assertTrue(sell.isFinishing)
        // The backend must hold the load with every chosen field, in the order item, detail,
        // class, unit, quantity and supplier.
        val load = api("sellings", token = token).getJSONObject("data").getJSONArray("loadRequests").getJSONObject(0)
        assertEquals("Sand River sand Coarse Tonnes 12 Juja Stones", listOf("material_item", "material_detail",
            "material_class", "material_unit", "material_quantity", "supplier").joinToString(" ") { load.getString(it) })
    }

    @Test
    fun loadWithItsClassLeftOutIsRegisteredBeforeTheEarlierOne() {
        var earlier = ""
        // Before sign-in, a load is registered and then cancelled through api for the same
        // account, giving an earlier load to compare against.
        val (token, sell) = sell("Aggregates", "Sand") { dan ->
            earlier = api("sellings/register", JSONObject().put("material_item", "11").put("material_quantity", "5"), dan)
                .getJSONObject("data").getJSONObject("loadRequest").getString("id")
            api("sellings/cancel", JSONObject().put("id", earlier), dan)
        }
        sell.tap(R.id.detail_drop); pick("River sand")
        sell.type(R.id.unit_figure, "7")
        sell.tap(R.id.submit)
        ShadowDialog.getLatestDialog().tap(R.id.proceed)
        waitForToast("Load registered")
        val load = api("sellings", token = token).getJSONObject("data").getJSONArray("loadRequests").getJSONObject(0)
        // No class was picked, so the stored class must be the empty string between the two
        // separators.
        assertEquals("River sand||7", listOf("material_detail", "material_class", "material_quantity").joinToString("|") { load.getString(it) })
        // The app's cached selling list must have the new load first, then the cancelled earlier
        // one.
        val kept = Constant.App.getAppData(app).getJSONArray("selling")
        assertEquals(listOf(load.getString("id"), earlier), (0 until kept.length()).map { kept.getJSONObject(it).getString("id") })
    }

    @Test
    fun loadWithoutSupplierIsSentAndTheServerRefusalShows() {
        val (token, sell) = sell("Building Stones", "Hardcore")
        // For this material, detail and class are both filled with Not applicable, so no further
        // popup pick is needed.
        assertEquals("Not applicable Not applicable", sell.text(R.id.detail) + " " + sell.text(R.id.classes))
        // An active load made straight through api makes the server refuse the one registered from
        // the screen.
        api("sellings/register", JSONObject().put("material_item", "11").put("material_quantity", "5"), token) // another device
        sell.type(R.id.unit_figure, "3")
        sell.tap(R.id.submit)
        val preview = ShadowDialog.getLatestDialog()
        preview.tap(R.id.proceed)
        // The refusal is shown as a dialog message, read from the platform's message view.
        waitUntil("the refusal") { ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
            ?.text?.toString() == "You already have an active load" }
        // After the refusal, the preview stays open with its proceed button enabled again, and
        // Sell stays open for another try.
        assertTrue(preview.isShowing && preview.findViewById<View>(R.id.proceed).isEnabled && !sell.isFinishing)
    }

    @Test
    fun ordersListRefreshesAndShowsDetails() {
        val token = account("cora@example.com")
        api("orders/create", sand, token)
        val dashboard = signIn("cora@example.com")
        dashboard.tap(R.id.go_orders)
        val summary = open<Summary>(dashboard)
        val list = summary.findViewById<RecyclerView>(R.id.all_orders)
        val refresh = summary.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // the opening fetch ends first, so its answer can't land after the pull's
        waitUntil("the order") { rows(list) == 1 && !refresh.isRefreshing }
        // Amounts are shown with a currency prefix, thousands separators and two decimals.
        assertEquals("Sand", list.getChildAt(0).text(R.id.material_detail))
        assertEquals("KES 15,000.00", list.getChildAt(0).text(R.id.amount))

        // A copy of the shared request with another material, so the original stays unchanged.
        api("orders/create", JSONObject(sand.toString()).put("selectedMaterialId", "12"), token)
        pull(refresh)
        waitUntil("the refreshed orders") { rows(list) == 2 }
        // The newer order is the first row, so its details must show the second material.
        list.getChildAt(0).performClick()
        val details = ShadowDialog.getLatestDialog()
        assertEquals("Ballast Pending KES 20,000.00", listOf(R.id.material_item, R.id.order_status, R.id.quote)
            .joinToString(" ") { details.findViewById<TextView>(it).text })
        details.tap(R.id.done)
        assertFalse(details.isShowing)
    }

    @Test
    fun supplierSeesTheirOrders() {
        val token = account("sam@example.com")
        // The supplier role is granted through api before sign-in, so the switch menu can offer
        // it.
        role(token, "XSUP")
        repeat(2) { api("orders/create", sand, token) }
        val dashboard = signIn("sam@example.com")
        // The first entry of the role-switch submenu is taken, then the Dashboard it starts is
        // built.
        dashboard.onOptionsItemSelected(dashboard.menu.findItem(R.id.action_switch).subMenu!!.getItem(0))
        val supplier = open<Dashboard>(dashboard)
        supplier.tap(R.id.go_orders)
        val list = open<Summary>(supplier).findViewById<RecyclerView>(R.id.all_orders)
        // Both orders placed with this token must be listed for the supplier.
        waitUntil("the supplier's orders") { rows(list) == 2 }
    }

    @Test
    fun walletShowsBalanceAndLastFiveAndWithdraws() {
        val token = account("wale@example.com")
        // Six top-ups of 1000 are each paid through Backend, using the id at the end of the
        // payment url, for a balance of 6000.
        repeat(6) {
            val topUp = api("wallet/load", JSONObject().put("amount", "1000").put("phoneNumber", "254712345678"), token)
            Backend.payTopUp(topUp.getJSONObject("data").getJSONObject("top_up").getString("url").substringAfterLast('/'))
        }
        val dashboard = signIn("wale@example.com")
        dashboard.tap(R.id.go_wallet)
        val wallet = open<Wallet>(dashboard)
        val list = wallet.findViewById<RecyclerView>(R.id.transactions)
        pull(wallet.findViewById(R.id.refresh))
        // Six transactions exist, but only five rows are expected.
        waitUntil("the balance") { wallet.text(R.id.money) == "KES 6,000.00" && rows(list) == 5 }

        // Asking for more than the balance must be refused with the balance in the message, and
        // the dialog must stay open.
        val refused = withdraw(wallet, "9000")
        waitForToast("Insufficient balance: you have 6000.00")
        assertTrue(refused.isShowing)
        withdraw(wallet, "2500")
        waitForToast("Withdrawal successful")
        pull(wallet.findViewById(R.id.refresh))
        // 6000 minus 2500 leaves 3500, and the withdrawal must be the newest transaction, at the
        // top.
        waitUntil("the new balance with the withdrawal on top") {
            wallet.text(R.id.money) == "KES 3,500.00" && rows(list) > 0 &&
                list.getChildAt(0).text(R.id.description) == "Withdrawal"
        }
    }

    @Test
    fun profileEditRolesAndTruckLink() {
        // A truck owner with a truck registered through a form, so the driver has a truck to link
        // to.
        val owner = account("otto@example.com", phone = "0722000001")
        role(owner, "XTON")
        form("trucks", owner, "logbook_file", "registration_number" to "KBC 123D", "make_model" to "Isuzu FVZ", "tonnage" to "2")
        val (token, dashboard) = driver("dan@example.com")
        dashboard.tap(R.id.go_profile)
        val profile = open<Profile>(dashboard)
        // The profile must show the account's full name and two rows in its roles list.
        assertEquals("Jane Doe 2", profile.text(R.id.full_name) + " " + rows(profile.findViewById(R.id.all_roles)))

        profile.tap(R.id.edit)
        val edit = ShadowDialog.getLatestDialog()
        // The edit dialog opens prefilled, with the phone in the second field.
        assertEquals("0712345678", edit.findViewById<EditText>(R.id.input_1).text.toString())
        edit.type(R.id.input_0, "Janet Doe")
        edit.tap(R.id.update)
        waitForToast("Profile updated successfully")
        assertFalse(edit.isShowing)
        // The new first name must reach the backend, and both the screen and the app's cached
        // profile must show the new full name.
        assertEquals("Janet", api("profile", token = token).getJSONObject("data").getJSONObject("user").getString("fname"))
        assertEquals("Janet Doe Janet Doe", profile.text(R.id.full_name) + " " +
            Constant.App.getAppData(app).getJSONObject("profile").getString("full_name"))

        profile.tap(R.id.link_btn)
        val link = ShadowDialog.getLatestDialog()
        link.type(R.id.input_0, "KXX 999Z")
        link.tap(R.id.ok_btn)
        // An unknown registration is refused, and the toast shows it with the space removed.
        waitForToast("No truck with registration KXX999Z")
        link.type(R.id.input_0, "KBC 123D")
        link.tap(R.id.ok_btn)
        waitForToast("Linked successfully")
        // After linking, the profile shows the plate and the capacity, and the button turns into
        // an unlink button.
        assertEquals("KBC 123D 10 Tonnes UnLink Truck", profile.text(R.id.display_0) + " " +
            profile.text(R.id.display_2) + " " + profile.text(R.id.link_btn))
        // Unlinking asks for confirmation in an AlertDialog whose positive button confirms it.
        profile.tap(R.id.link_btn)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForToast("Unlinking successful")
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.not_linked).visibility)

        profile.tap(R.id.add_role)
        // Picking supplier opens AddRole with the role code in the "role" extra.
        pick("supplier")
        val next = nextScreen(profile)
        assertEquals(AddRole::class.java.name + " XSUP", next.component!!.className + " " + next.getStringExtra("role"))
    }

    @Test
    fun allRolesHeldLeavesNoRoleToAdd() {
        val token = account("alma@example.com")
        // All three role codes are granted and the extra form is sent, so the profile has no role
        // left to offer.
        listOf("XDRI", "XSUP", "XTON").forEach { role(token, it) }
        form("", token, "certificate_file", *(1..5).map { "input$it" to "x$it" }.toTypedArray())
        val dashboard = signIn("alma@example.com")
        dashboard.tap(R.id.go_profile)
        open<Profile>(dashboard).tap(R.id.add_role)
        waitForToast("You already have all the roles")
    }

    @Test
    fun acceptOrderFromTheNotification() {
        val (client, orders) = driverWithLoadAndOrders()
        // a tap on the notification itself: any action but accept/decline (a null one crashes the receiver)
        val accept = open<AcceptOrder>(notify("OPEN_ACTION", orders[0]))
        // The accept screen shows the extra text carried by the notification intent.
        assertEquals("Sand 10 Tonnes", accept.text(R.id.extra))
        accept.tap(R.id.accept)
        waitForToast("Done you can now start delivering")
        assertTrue(accept.isFinishing)
        // Seen by the client, the order must now be Accepted.
        assertEquals("Accepted", order(client, orders[0]).getString("order_status"))

        val second = open<AcceptOrder>(notify("OPEN_ACTION", orders[1])) // the one load is taken now
        second.tap(R.id.accept)
        // The second accept is refused with a dialog, and the screen stays open.
        waitUntil("the error") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)
            ?.text?.toString() == "Register a load before accepting an order" }
        assertFalse(second.isFinishing)
    }

    @Test
    fun notificationActionsAcceptAtOnceOrDecline() {
        val (client, orders) = driverWithLoadAndOrders()
        val manager = app.getSystemService(NotificationManager::class.java)
        // A notification is posted under id 7, the notificationId that notify sends, so its
        // removal can be checked.
        manager.notify(7, Notification.Builder(app, "orders").setSmallIcon(R.drawable.ic_account_black_24dp).build())
        open<AcceptOrder>(notify("ACCEPT_ACTION", orders[0]))
        waitForToast("Done you can now start delivering")
        assertEquals("Accepted", order(client, orders[0]).getString("order_status"))
        // Accepting from the notification action must also cancel the notification.
        assertEquals(0, shadowOf(manager).size())

        // Declining starts no screen, leaves the order Pending for the client and records its id
        // in the local rejectedOrders table.
        notify("DECLINE_ACTION", orders[1])
        assertEquals(null, shadowOf(app).nextStartedActivity)
        var rejected = JSONArray()
        // execute calls onComplete before it returns, so rejected is already set on the next line.
        Constant.App.dataStore(app).readAll().fromTable("rejectedOrders").asJSONArray()
            .execute(object : Read { override fun onComplete(e: Exception?, rows: JSONArray) { rejected = rows } })
        assertEquals(orders[1], rejected.getJSONObject(0).getString("id"))
        assertEquals("Pending", order(client, orders[1]).getString("order_status"))
    }

    /** A driver account, with what [before] does on the backend, signed in and switched to its driver role on the Dashboard's menu. */
    private fun driver(email: String, before: (String) -> Unit = {}): Pair<String, Dashboard> {
        val token = account(email)
        role(token, "XDRI")
        before(token)
        val dashboard = signIn(email)
        // Location permission and an enabled GPS provider are set up before switching to the
        // driver Dashboard.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        dashboard.onOptionsItemSelected(dashboard.menu.findItem(R.id.action_switch).subMenu!!.getItem(0))
        return token to open<Dashboard>(dashboard)
    }

    /** Sell for [material] (its type, then itself), opened from Dan's driver Dashboard; with his token. */
    private fun sell(vararg material: String, before: (String) -> Unit = {}): Pair<String, Sell> {
        val (token, dashboard) = driver("dan@example.com", before)
        dashboard.tap(R.id.go_sell_top)
        pick(*material)
        return token to open<Sell>(dashboard)
    }

    /** A signed-in driver with a registered load, and two orders of sand placed by a client. */
    private fun driverWithLoadAndOrders(): Pair<String, List<String>> {
        val client = account("cora@example.com", phone = "0733000002")
        // Two orders from the client, returned as their ids in the order they were made.
        val orders = (1..2).map { api("orders/create", sand, client).getJSONObject("data").getJSONObject("order").getString("id") }
        val token = account("dan@example.com")
        role(token, "XDRI")
        // One load is registered for the driver; the first accepted order takes it.
        api("sellings/register", JSONObject().put("material_item", "11").put("material_quantity", "10"), token)
        signIn("dan@example.com")
        return client to orders
    }

    private fun notify(action: String, orderId: String): Intent {
        // The broadcast names NotificationHandler directly, so it reaches that receiver without
        // any intent filter.
        app.sendBroadcast(Intent(app, NotificationHandler::class.java).setAction(action).putExtra("notificationId", 7)
            .putExtra("orderId", orderId).putExtra("extra", "Sand 10 Tonnes"))
        idle()
        // An empty Intent means no screen was started; passing it to open would fail at
        // component!!.
        return shadowOf(app).nextStartedActivity ?: Intent()
    }

    private fun order(token: String, id: String): JSONObject {
        val all = api("orders", token = token).getJSONObject("data").getJSONArray("orders")
        // first throws NoSuchElementException when the id is not among this account's orders.
        return (0 until all.length()).map(all::getJSONObject).first { it.getString("id") == id }
    }

    private fun withdraw(wallet: Wallet, amount: String): AlertDialog {
        wallet.tap(R.id.withdraw)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.type(R.id.amount_to_withdraw, amount)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    private fun <T : Activity> open(from: Activity): T = open(nextScreen(from))

    /** Picks menu items by title in the last popup, going down into sub-menus. */
    private fun pick(vararg titles: String) {
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        var menu = popup.menu
        for (title in titles) {
            // Titles must match exactly; first throws when no item has the title.
            val item = (0 until menu.size()).map(menu::getItem).first { it.title.toString() == title }
            // The popup's own click listener is called with the item, as a user's tap would call
            // it.
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
            // After an item with a submenu, the next title is looked up in that submenu.
            if (item.hasSubMenu()) menu = item.subMenu!!
        }
    }

    /** The pull-down gesture: SwipeRefreshLayout hands it to its listener. */
    private fun pull(layout: SwipeRefreshLayout) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    private fun rows(list: RecyclerView): Int {
        idle()
        // RecyclerView makes its child views only during layout, so the list is measured and laid
        // out on a 1000 by 2000 area. childCount then counts the rows that fit there, not every
        // row in the adapter.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return list.childCount
    }

    /**
     * Short helpers that read or drive a view by id on an activity, a dialog or a row view.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
