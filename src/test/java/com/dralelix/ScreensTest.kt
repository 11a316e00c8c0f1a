/*
 * Runs the app's main journeys end to end. Accounts and roles are set up through the backend's
 * HTTP API, then each screen is built with Robolectric, filled in and clicked. Results are checked
 * both on screen and by asking the backend. Screens are reached through nextScreen and open, and a
 * screen opened for a result is worked inside forResult, which hands its result code and Intent
 * back. The [profile] controller is set by addRole and reused by the test that returns to Profile.
 * Location tests feed positions through Robolectric's LocationManager shadow, Firestore or
 * Constant.App.locationUpdate, and read the Driver marker back with driverAt.
 */
package com.dralelix

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dralelix.background.GPSTrack
import com.dralelix.helper.PlacePicker
import com.dralelix.ini.Constant
import com.dralelix.old.SessionManager
import com.google.android.gms.maps.MapSurface
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.jaiselrahman.filepicker.activity.FilePickerActivity
import com.schibstedspain.leku.LocationPickerActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mindrot.jbcrypt.BCrypt
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** Signing in, adding a truck, ordering materials, picking an address, tracking an order, delivering, the profile and adding a role, each driven through the screens the way a user reaches them. */
class ScreensTest : JobTestBase() {
    /**
     * The email most tests sign up and sign in with. account() gives it the default password
     * secret12.
     */
    private val ann = "ann@example.com"
    /**
     * A getter, so each use asks Robolectric for the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by addRole. Reading it without calling addRole first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var profile: ActivityController<Profile>

    @Test
    fun signInShowsTheServersMessageThenKeepsTokensAndAHashedSession() {
        account(ann)
        val login = launch(Login::class.java)
        type(login, R.id.username, ann)
        // A wrong password comes first. The test expects the server's message as a toast, the
        // button enabled again and no access token stored.
        type(login, R.id.password, "not-mine")
        click(login, R.id.login_btn)
        waitForToast("Invalid username or password")
        assertTrue(login.findViewById<View>(R.id.login_btn).isEnabled)
        assertNull(token())

        // The second attempt uses the right password and goes all the way to the Dashboard.
        signIn(ann)
        val prefs = app.getSharedPreferences("handshake", Context.MODE_PRIVATE)
        assertEquals("Bearer", prefs.getString("tokenType", null))
        // The stored access token must be accepted by the backend, not just be present.
        assertTrue(api("profile", token = token()).getBoolean("success"))
        val session = SessionManager(app)
        assertTrue(session.isLoggedIn)
        assertEquals(ann, session.userDetails["email"])
        // checkpw is used instead of an equality check because the session holds a salted bcrypt
        // hash, which differs every time the password is hashed.
        assertTrue(BCrypt.checkpw("secret12", session.userDetails["password"]))
    }

    @Test
    fun orderMaterialsThroughTheEstimateAndThePasswordCheck() {
        account(ann)
        // openBuy walks the Dashboard's buy menu through Aggregates, then Sand, and returns the
        // Buy screen.
        val buy = openBuy("Aggregates", "Sand")
        click(buy, R.id.detail_selection); choose("River sand")
        click(buy, R.id.class_selection); choose("Fine")
        // AddressSelection is answered with the first of its three sites. The Buy field then shows
        // that site's name and place.
        forResult(buy, R.id.address_2_selection, AddressSelection::class.java) { screen ->
            val list = screen.findViewById<RecyclerView>(R.id.addresses_list)
            waitUntil("the sites") { list.adapter!!.itemCount == 3 }
            rows(list)[0].performClick()
        }
        assertEquals("Main site, Nairobi CBD", text(buy, R.id.address_2_selection))
        type(buy, R.id.unit_figure, "2")
        type(buy, R.id.description_text, "Leave at the gate")
        val estimate = estimate(buy)
        assertEquals("KES 3,600.00", estimate.findViewById<TextView>(R.id.quote)!!.text.toString())
        estimate.findViewById<View>(R.id.proceed)!!.performClick()
        // Proceed opens a password dialog, which is expected to be the latest dialog shown.
        val password = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog stays open after a wrong password, so the right one is typed into the same
        // dialog.
        enterPassword(password, "not-mine")
        waitForToast("Invalid password")
        enterPassword(password, "secret12")
        waitForToast("Order created successfully")
        // Buy finishes once the order is created.
        assertTrue(buy.isFinishing)
        val orders = data(api("orders", token = token())).getJSONArray("orders")
        assertEquals(1, orders.length()) // the wrong password sent nothing
        val order = orders.getJSONObject(0)
        assertEquals("3600.00", order.getString("quote"))
        // The order keeps the chosen site as a latitude,longitude string.
        assertEquals("-1.2921,36.8219", order.getString("site_location"))
        assertEquals("River sand", order.getString("material_detail"))
        assertEquals("Leave at the gate", order.getString("description"))
    }

    @Test
    fun newAddressFromTheMapIsNamedAndReturnedToBuyWhereHardcoreGetsNoQuote() {
        account(ann)
        val buy = openBuy("Building Stones", "Hardcore")
        // Three screens nest here. AddressSelection's add_new starts PlacePicker, and PlacePicker
        // starts the map picker by itself, so the innermost forResult clicks nothing.
        forResult(buy, R.id.address_2_selection, AddressSelection::class.java) { screen ->
            forResult(screen, R.id.add_new, PlacePicker::class.java) { picker ->
                forResult(picker, null, LocationPickerActivity::class.java) { map ->
                    map.window.decorView.findViewWithTag<EditText>("location_address").setText("Kiambu Road, Kenya")
                    // The map screen's fields are found by tag. Done answers with the typed
                    // address and coordinates.
                    map.window.decorView.findViewWithTag<EditText>("latitude").setText("-1.2")
                    map.window.decorView.findViewWithTag<EditText>("longitude").setText("36.85")
                    map.window.decorView.findViewWithTag<View>("done").performClick()
                }
            }
            // After the picked place reaches AddressSelection, a dialog asks for a name.
            // ok_location then sends the named site back to Buy.
            val name = ShadowDialog.getLatestDialog()
            name.findViewById<TextView>(R.id.site_name).text = "Yard gate"
            name.findViewById<View>(R.id.ok_location).performClick()
        }
        // The field shows the typed name, then "~", then the address picked on the map.
        assertEquals("Yard gate, ~ Kiambu Road, Kenya", text(buy, R.id.address_2_selection))
        // The coordinates land in the shared Constant.App.selectedBuyData as latitude,longitude,
        // just as they were typed on the map.
        assertEquals("-1.2,36.85", Constant.App.selectedBuyData.getString("clientLocation"))
        type(buy, R.id.unit_figure, "4")
        val estimate = estimate(buy)
        // Hardcore gets no price, and proceed stays disabled, so no order can be placed from this
        // estimate.
        assertEquals("Call for a quote", estimate.findViewById<TextView>(R.id.quote)!!.text.toString())
        assertFalse(estimate.findViewById<View>(R.id.proceed)!!.isEnabled)
    }

    @Test
    fun driverRoleTakesTheSaccoPickedFromTheList() {
        // Row 1 of the two saccos is picked on SaccoSelection.
        val addRole = addRoleWithSacco("driver", R.id.sacco_search, 1)
        assertEquals("Mombasa Road Tippers Sacco", text(addRole, R.id.page_1_input_3))
        type(addRole, R.id.page_1_input_1, "C-2231")
        // The truck field is still empty. The toast is read at once, without waiting, so this
        // check must happen before any network call.
        click(addRole, R.id.submit)
        assertEquals("Fill in all fields", toast())
        type(addRole, R.id.page_1_input_2, "KCA 442B")
        click(addRole, R.id.submit)
        waitForToast("Role added successfully")
        // The backend keeps the picked sacco's number, not the name the field showed.
        assertEquals("2", role("XDRI").getJSONObject("details").getString("sacco_number"))
    }

    @Test
    fun truckOwnerRoleKeepsTheTypedMemberNumberThePickedSaccoAndTheKraPin() {
        // Row 0 is picked here, through the truck owner page's own sacco search.
        val addRole = addRoleWithSacco("truck_owner", R.id.sacco_search_4, 0)
        type(addRole, R.id.page_4_input_1, "M-7781")
        type(addRole, R.id.page_4_input_2, "P0519")
        click(addRole, R.id.submit)
        waitForToast("Role added successfully")
        val details = role("XTON").getJSONObject("details")
        // Joining the three values with "|" lets one assertion compare them all.
        assertEquals("M-7781|Wamasaa Transporters Sacco|P0519",
            listOf("sacco_member_number", "sacco", "kra_pin").joinToString("|") { details.getString(it) })
    }

    @Test
    fun supplierRoleKeepsAMaterialWhoseDetailAndClassWereNotPicked() {
        val addRole = addRole("supplier")
        type(addRole, R.id.page_2_input_0, "Stones Ltd")
        type(addRole, R.id.page_2_input_1, "P0521")
        // add_product's popup has a submenu, so choose taps Aggregates and then Ballast inside it.
        click(addRole, R.id.add_product); choose("Aggregates", "Ballast")
        // Picking a material opens a dialog where its supply location is typed.
        val popup = ShadowDialog.getLatestDialog() as AlertDialog
        popup.findViewById<EditText>(R.id.location)!!.setText("Juja")
        popup.findViewById<View>(R.id.update_supply)!!.performClick()
        click(addRole, R.id.submit)
        waitForToast("Role added successfully")
        // The first material in the role's details is the one added through that dialog.
        val material = role("XSUP").getJSONObject("details").getJSONArray("materials").getJSONObject(0)
        assertEquals("Ballast|Juja|", listOf("item", "location", "class_id").joinToString("|") { material.getString(it) })
    }

    @Test
    fun corporateRoleWithItsCertificateIsAddedAndProfileShowsItOnReturn() {
        val addRole = addRole("corporate_client")
        // A 4x4 PNG in the app's external pictures folder gives the file picker something to list.
        File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "certificate.png").outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        forResult(addRole, R.id.addFile, FilePickerActivity::class.java) { picker ->
            val list = find(picker.window.decorView, ListView::class.java)!!
            // performItemClick needs a row view, so the adapter builds the first one and it is
            // passed with position 0 and id 0.
            list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        }
        // The five corporate fields are typed in order, from pairs of view id and text.
        listOf(R.id.page_3_input_1 to "Ann", R.id.page_3_input_2 to "Doe", R.id.page_3_input_3 to "Ann Builders Ltd",
            R.id.page_3_input_4 to "P0511", R.id.page_3_input_5 to "2345").forEach { type(addRole, it.first, it.second) }
        click(addRole, R.id.submit)
        waitForToast("Role added successfully")
        assertTrue(addRole.isFinishing)
        assertEquals("Ann Builders Ltd", role("XCOR").getJSONObject("details").getString("client_name"))

        // Pausing and resuming takes Profile through what it does when coming back from AddRole.
        // The test then expects two role rows.
        profile.pause().resume()
        waitUntil("the new role on Profile") { rows(profile.get().findViewById(R.id.all_roles)).size == 2 }
        click(profile.get(), R.id.add_role)
        // The popup's item titles are read in menu order.
        val offered = ShadowPopupMenu.getLatestPopupMenu().menu.run { (0 until size()).map { getItem(it).title.toString() } }
        // The role just added is no longer among the offered titles.
        assertEquals(listOf("truck_owner", "supplier", "driver"), offered)
        val refresh = profile.get().findViewById<SwipeRefreshLayout>(R.id.refresh)
        refresh.isRefreshing = true // the pull gesture
        // onRefresh is called directly after the flag is set by hand. The wait is for the screen
        // itself to clear that flag.
        profile.get().onRefresh()
        waitUntil("the individual client's pull to end") { !refresh.isRefreshing }
    }

    @Test
    fun transportAddressesListTheCataloguesLocations() {
        account(ann)
        // Transport's address list is expected to hold exactly the two catalogue locations.
        val buy = openBuy("Transport", "Tipper hire")
        click(buy, R.id.address_2_selection)
        // The address screen is only read here, not answered, so forResult is not needed.
        val list = open(AddressSelection::class.java, nextScreen(buy)).findViewById<RecyclerView>(R.id.addresses_list)
        waitUntil("the locations") { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Thika quarry", "Machakos depot"), rows(list).map { text(it, R.id.name) })
    }

    @Test
    fun gpsFixReachesTheDeliveryMapAndTheClientsTrackedDelivery() {
        // deliveringOrder leaves two orders for the [ann] account, one delivered and one on its
        // way. The load it returns belongs to the one on its way.
        val load = deliveringOrder()
        val dashboard = signIn(ann)
        click(dashboard, R.id.go_track_top)
        val track = open(Track::class.java, nextScreen(dashboard))
        // Track loads its orders when pulled down
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").run { isAccessible = true; get(track.findViewById(R.id.refresh)) }
            .let { (it as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        // The refresh listener is read from SwipeRefreshLayout's mListener field by reflection and
        // called directly. The test then waits for both orders.
        waitUntil("the orders") { track.orders.length() == 2 }
        val orders = rows(track.findViewById(R.id.list))
        // status reads the load status of the first driver row inside order row [order].
        fun status(order: Int) = rows(orders[order].findViewById(R.id.driverList))[0].findViewById<TextView>(R.id.load_status)
        assertEquals("Delivered", status(1).text.toString())
        status(1).performClick()
        // A delivered load only shows a toast and opens no screen, so the next started screen
        // comes from row 0.
        assertEquals("Delivered deliveries are not trackable", toast())
        status(0).performClick()
        val tracking = open(DriverLocation::class.java, nextScreen(track))

        // Both location permissions are granted before DriverDelivery and GPSTrack start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val orderId = load.getJSONObject("extras").getString("order_id")
        // track_path is the order id, an underscore, then the load id. put also stores it on load,
        // which is read back two lines down.
        val delivery = launch(DriverDelivery::class.java, load.put("track_path", orderId + "_" + load.getString("id")))
        idle()
        Constant.App.saveData(app, "track_order", load.getString("track_path")) // as the driver's Dashboard does before starting GPSTrack
        // create, then startCommand with flags 0 and start id 1, drives the service as a system
        // start would.
        Robolectric.buildService(GPSTrack::class.java).create().startCommand(0, 1)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -1.25; longitude = 36.85; time = System.currentTimeMillis(); accuracy = 5f
        }
        // simulateLocation hands the position to the listeners registered on the shadowed
        // LocationManager.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        val at = LatLng(-1.25, 36.85)
        // The driver's delivery map and the client's tracking map must both show the Driver marker
        // at the simulated point.
        waitUntil("the fix on both maps") { driverAt(delivery) == at && driverAt(tracking) == at }
    }

    @Test
    fun trackingMapEndsOnItsDeliverysNewestFixAndHearsNoneWhilePaused() {
        // Positions are written straight into Firestore under the document that the delivery's cid
        // names below.
        val fixes = FirebaseFirestore.getInstance().collection("tracking").document("41_42").collection("coordinates")
        fun fix(latitude: Double, time: Long) = fixes.add(mapOf("latitude" to latitude, "longitude" to 36.8, "time" to time))
        fix(-1.20, 2000); fix(-1.30, 1000) // the newer fix was stored first
        val delivery = JSONObject().put("site_location", "-1.2921,36.8219").put("otp", "1234").put("driver_name", "Dan")
            .put("driver_phone", "0722000111").put("load_quantity", "10").put("truck_registration_number", "KBC 123D").put("cid", "41_42")
        val tracking = Robolectric.buildActivity(DriverLocation::class.java,
            Intent(app, DriverLocation::class.java).putExtra("data", delivery.toString())).setup()
        // The marker must show the entry with the larger time, not the one stored last.
        waitUntil("the newest fix") { driverAt(tracking.get()) == LatLng(-1.20, 36.8) }
        tracking.pause()
        fix(-1.10, 3000)
        idle()
        // A position added while paused must leave the marker where it was. After resume, the
        // marker must move to that position.
        assertEquals(LatLng(-1.20, 36.8), driverAt(tracking.get()))
        tracking.resume()
        waitUntil("the fix stored while paused") { driverAt(tracking.get()) == LatLng(-1.10, 36.8) }
    }

    @Test
    fun deliveryMapOpensBeforeLocationIsAllowedAndTakesAFixBeforeItIsReady() {
        // A load with only a site location and a track path is enough to open DriverDelivery.
        val load = JSONObject().put("extras", JSONObject().put("site_location", "-1.2921,36.8219")).put("track_path", "51_52")
        val opening = Robolectric.buildActivity(DriverDelivery::class.java,
            Intent(app, DriverDelivery::class.java).putExtra("data", load.toString())).create()
        Constant.App.locationUpdate.onLocationChange(longitude = 36.80, latitude = -1.30) // before its map is ready
        // Only create had run when the early position arrived. start, resume and visible follow it
        // here.
        val delivery = opening.start().resume().visible().get()
        idle()
        val map = (delivery.supportFragmentManager.findFragmentById(R.id.map_layout)!!.view as MapSurface).map
        // Without the location permission, the map's my-location layer stays off.
        assertFalse(map.isMyLocationEnabled)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission answer is delivered by hand, with the request code the screen is expected
        // to use.
        delivery.onRequestPermissionsResult(111, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(map.isMyLocationEnabled)
        Constant.App.locationUpdate.onLocationChange(longitude = 36.85, latitude = -1.25)
        // A position sent once the map is ready moves the Driver marker at once, with no idle in
        // between.
        assertEquals(LatLng(-1.25, 36.85), driverAt(delivery))
    }

    @Test
    fun truckOwnerAddsATruckWithItsLogbookPicture() {
        // The account gets the XTON role through the API before it signs in.
        role(account(ann), "XTON")
        val first = signIn(ann)
        shadowOf(first).clickMenuItem(1) // switch role: roles[1] is Truck Owner
        // Switching role asks for a new Dashboard, which is built from the Intent the first one
        // asked for.
        val owner = Robolectric.buildActivity(Dashboard::class.java, nextScreen(first)).setup()
        click(owner.get(), R.id.add_truck)
        val addTruck = open(AddTruck::class.java, nextScreen(owner.get()))
        // The first two submits check validation in order: tonnage first, then the logbook
        // picture. The toasts are read without waiting.
        click(addTruck, R.id.login_btn)
        assertEquals("Select the tonnage", toast())
        // The tonnage list opens from the field's end icon.
        endIcon(addTruck, R.id.tonnage_drop_down); choose("12 Tonnes")
        click(addTruck, R.id.login_btn)
        assertEquals("Select the logbook picture", toast())
        File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "logbook.png").outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        forResult(addTruck, R.id.input_6, FilePickerActivity::class.java) { picker ->
            val list = find(picker.window.decorView, ListView::class.java)!!
            list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        }
        endIcon(addTruck, R.id.select_picture)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePickerDialog counts months from zero, so 2 is the third month. The field shows
            // the month counted from one.
            updateDate(2027, 2, 31)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // idle runs any work the dialog posted before the field is read.
        idle()
        assertEquals("2027-03-31", text(addTruck, R.id.input_7))
        type(addTruck, R.id.input_0, "KBX 123Y")
        type(addTruck, R.id.input_1, "Isuzu FVZ")
        type(addTruck, R.id.input_8, "P-7781")
        click(addTruck, R.id.login_btn)
        waitForToast("Truck added successfully")
        assertTrue(addTruck.isFinishing)
        // After pause and resume, the owner Dashboard is expected to list the new truck as its
        // first row.
        owner.pause().resume()
        assertEquals("KBX 123Y", text(rows(owner.get().findViewById(R.id.all_trucks))[0], R.id.plate))
        val truck = role("XTON").getJSONObject("details").getJSONArray("trucks").getJSONObject(0)
        assertEquals("12 Tonnes", truck.getJSONObject("tonnage").getString("value"))
        assertEquals("2027-03-31", truck.getString("expiry_date"))
    }

    // ---- helpers

    private fun token() = app.getSharedPreferences("handshake", Context.MODE_PRIVATE).getString("accessToken", null)
    /**
     * getJSONObject throws when the answer has no data object, which fails the test at that point.
     */
    private fun data(answer: JSONObject) = answer.getJSONObject("data")
    /**
     * Reads the signed-in app's roles from the backend, using the stored token. first throws
     * NoSuchElementException when no role has [code].
     */
    private fun role(code: String): JSONObject = data(api("profile", token = token())).getJSONObject("user")
        .getJSONArray("roles").let { roles -> (0 until roles.length()).map(roles::getJSONObject).first { it.getString("code") == code } }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()
    /**
     * EditText extends TextView, so one lookup serves both input fields and labels.
     */
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<TextView>(id).setText(s)
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Clicks the end icon inside a TextInputLayout, found by the Material library's own id.
     */
    private fun endIcon(a: Activity, id: Int) = a.findViewById<TextInputLayout>(id)
        .findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()

    /**
     * A depth-first search that tests [v] itself before its children and returns the first match.
     * It returns null when nothing in the tree is of [type].
     */
    private fun <T : View> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v) else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    /**
     * Measuring with spec 0 (UNSPECIFIED) and laying out in a 1000 by 2000 box makes RecyclerView
     * lay out its rows. Only rows that fit in that box are returned.
     */
    private fun rows(list: RecyclerView): List<View> {
        idle()
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map(list::getChildAt)
    }

    /** Taps the latest popup menu's items by title, going into a submenu when the item has one. */
    private fun choose(vararg titles: String) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        var menu: Menu = popup.menu
        for (title in titles) {
            // Titles match ignoring case. first throws NoSuchElementException when no item has the
            // title.
            val item = (0 until menu.size()).map(menu::getItem).first { it.title.toString().equals(title, true) }
            // The popup's own click listener gets the item, as it would from a tap.
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
            // An item with a submenu makes the next title search that submenu. So
            // choose("Aggregates", "Sand") taps Aggregates, then Sand inside it.
            item.subMenu?.let { menu = it }
        }
    }

    /** Clicks [clickId] on [from], works the screen it starts for a result, and hands its answer back. */
    private fun <T : Activity> forResult(from: Activity, clickId: Int?, type: Class<T>, work: (T) -> Unit) {
        // A null [clickId] is for a screen that starts the next one by itself.
        if (clickId != null) click(from, clickId)
        val request = nextScreen(from, type.simpleName)
        val screen = open(type, request)
        work(screen)
        // The screen must finish before it has a result. The wait fails at the default time-out
        // otherwise.
        waitUntil("${type.simpleName} to answer") { screen.isFinishing }
        // receiveResult passes the finished screen's result code and Intent to [from]'s
        // onActivityResult for the original request.
        shadowOf(from).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // idle runs whatever the result handling posted.
        idle()
    }

    private fun openBuy(service: String, material: String): Buy {
        // Signs in again on each call, so the [ann] account must already exist.
        val dashboard = signIn(ann)
        click(dashboard, R.id.go_buy_top)
        choose(service, material)
        return open(Buy::class.java, nextScreen(dashboard, "Buy"))
    }

    /** A new account's Profile, kept for its return from AddRole, whose menu opens AddRole for [menuTitle]. */
    private fun addRole(menuTitle: String): AddRole {
        // Signs up the [ann] account itself, so callers do not call account first.
        account(ann)
        val dashboard = signIn(ann)
        click(dashboard, R.id.go_profile)
        // Kept in [profile] so a test can pause and resume it after AddRole finishes.
        profile = Robolectric.buildActivity(Profile::class.java, nextScreen(dashboard)).setup()
        click(profile.get(), R.id.add_role); choose(menuTitle)
        return open(AddRole::class.java, nextScreen(profile.get()))
    }

    /** AddRole for [menuTitle], whose sacco list answers its row [row]. */
    private fun addRoleWithSacco(menuTitle: String, search: Int, row: Int): AddRole {
        val addRole = addRole(menuTitle)
        click(addRole, search)
        val saccos = open(SaccoSelection::class.java, nextScreen(addRole))
        val list = saccos.findViewById<RecyclerView>(R.id.sacco_list)
        waitUntil("the saccos") { list.adapter!!.itemCount == 2 }
        rows(list)[row].performClick()
        // Unlike forResult, no result is passed back here. The row click alone must bring the
        // sacco to AddRole, and SaccoSelection must already be finishing.
        assertTrue(saccos.isFinishing)
        return addRole
    }

    private fun estimate(buy: Buy): AlertDialog {
        click(buy, R.id.submit)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog is taken at once. The wait is for its info view to become visible.
        waitUntil("the estimate") { dialog.findViewById<View>(R.id.info)!!.visibility == View.VISIBLE }
        return dialog
    }

    private fun enterPassword(dialog: AlertDialog, password: String) {
        val field = dialog.findViewById<EditText>(R.id.password)!!
        // Waits for the field to be enabled, so a second try is never typed while it is still
        // disabled.
        waitUntil("the password field") { field.isEnabled }
        field.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * The last marker titled Driver wins, so the most recently added one gives the position.
     * Returns null when there is none.
     */
    private fun driverAt(screen: AppCompatActivity): LatLng? =
        (screen.supportFragmentManager.findFragmentById(R.id.map_layout)!!.view as MapSurface).map.markers
            .lastOrNull { it.title == "Driver" }?.position

    /**
     * Ann's orders on the backend: the first delivered by Dan, the second accepted by him and on its way.
     * Returns Dan's load for the second, as his Dashboard hands it to DriverDelivery.
     */
    private fun deliveringOrder(): JSONObject {
        val client = account(ann)
        val driver = account("dan@example.com", phone = "0722000111")
        role(driver, "XDRI")
        fun deliver(): JSONObject {
            // The driver registers a selling of the material that the client then orders. The
            // driver takes the order and gets back its load request.
            api("sellings/register", JSONObject().put("material_item", "11").put("material_quantity", "5"), driver)
            val order = data(api("orders/create", JSONObject().put("selectedServiceId", "1").put("selectedMaterialId", "11")
                .put("enteredUnitFigure", "2").put("clientLocation", "-1.2921,36.8219"), client)).getJSONObject("order")
            return data(api("orders/${order.getString("id")}/deliver", token = driver)).getJSONObject("loadRequest")
        }
        val done = deliver()
        // The OTP of the first order's first delivery is read as the client sees it. Completing
        // the load with that OTP makes it the delivered one.
        val otp = data(api("orders", token = client)).getJSONArray("orders").getJSONObject(0)
            .getJSONArray("deliveries").getJSONObject(0).getString("otp")
        api("orders/${done.getString("id")}/complete", JSONObject().put("otp", otp), driver)
        // A second run leaves a load that is taken but not completed, and that load is returned.
        return deliver()
    }
}
