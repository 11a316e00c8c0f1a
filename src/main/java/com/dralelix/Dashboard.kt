/*
 * Runs the signed-in home screen and shapes it by the active role, using one JSON snapshot,
 * classData, read from storage in initialize and drawn by displayProfile. A pull to refresh goes
 * through fetchData to the role's loader, whose callback replaces classData, saves it and calls
 * displayProfile again; onResume redraws from storage instead. The options menu lists the user's
 * other roles, and picking one stores that role and restarts the activity so the new role is read
 * on creation. Drivers go through setUpDriver, which asks for location permission, asks for
 * location to be switched on and then reads the latest selling entry into last and canSell. Buy,
 * sell and pay actions open menus and popups built from the "selection" and "selling" parts of
 * classData.
 */
package com.dralelix

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dralelix.actions.RefreshEvent
import com.dralelix.background.GPSTrack
import com.dralelix.helper.Alert
import com.dralelix.helper.AlertClick
import com.dralelix.helper.Communicator
import com.dralelix.ini.Constant
import com.dralelix.old.SessionManager
import com.jallebex.twirrylibrary.Jallebex
import com.jallebex.twirrylibrary.JallebexBaseActivity
import com.jallebex.twirrylibrary.recyclerview.doers.JallebexRecyclerView
import com.jallebex.twirrylibrary.recyclerview.finalizers.Event
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Also serves as the swipe-refresh listener, registered in initialize, so a pull on the refresh
 * layout lands in onRefresh.
 */
class Dashboard : JallebexBaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code for the location permission request; onRequestPermissionsResult acts only on
     * results carrying this code.
     */
    private var locationPermission = 56543
    lateinit var supplyList:JallebexRecyclerView
    /**
     * Index of the supplier entry in classData's "roles" array, set by the loop in displayProfile
     * when a role with the supplier code is found, and left as it was otherwise.
     */
    var supplierAt = 0
    lateinit var trucksList: JallebexRecyclerView
    /**
     * Index of the truck-owner entry in "roles", found the same way as supplierAt.
     */
    var truckOwnerAt = 0
    lateinit var menu: Menu
    /**
     * Whole dashboard snapshot; the code here reads its "profile", "summary", "roles",
     * "lastOrder", "selling" and "selection" keys, and getJSONObject or getJSONArray throws if one
     * of them is missing.
     */
    var classData = JSONObject()
    private var activeRole = Constant.App.Roles.INDIVIDUAL_CLIENT
    /**
     * When false, tapping the sell card shows the current load popup instead of the service menu;
     * setUpDriver sets it from the status of the latest selling entry.
     */
    var canSell = true
    /**
     * Latest selling entry (index 0 of "selling"), set only by setUpDriver and read by
     * showPopupWindow; it stays an empty object until then.
     */
    var last = JSONObject()
    // Off until the first resume: onCreate has just drawn the screen and run setUpDriver
    private var redrawOnResume = false
    /**
     * Passes true so the role loader knows this fetch came from a pull to refresh.
     */
    override fun onRefresh() {
        fetchData(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initialize, since every step after it looks views up by
        // id.
        setContentView(R.layout.activity_dashboard)
        // Sets the toolbar as the action bar before the system asks for the options menu, which
        // setMenu then fills.
        setSupportActionBar(findViewById(R.id.toolbar))
        initialize()
    }

    private fun initialize() {
        // Read the stored snapshot and role before drawing, since displayProfile and setMenu read
        // both.
        Constant.App.initProgress(this)
        classData = Constant.App.getAppData(this)
        activeRole = Constant.App.activeRole(this)
        // setClipToOutline exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cardView = findViewById<CardView>(R.id.go_sell_top)
            cardView.setClipToOutline(false)
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        // Draws once here; the redrawOnResume flag stops onResume from drawing the same data again
        // right after creation.
        displayProfile()
    }

    fun displayProfile() {
        // The menu is rebuilt first so the role switcher matches the roles in classData; setMenu
        // returns early while the menu has not been created yet.
        setMenu()
        // Every redraw also stops the refresh spinner, which is how a fetch ends the pull
        // animation.
        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
        val jsonObject = classData.getJSONObject("profile")
        findViewById<TextView>(R.id.full_name).text = capitalizeWords(jsonObject.getString("full_name"))
        // The role name is shown after " ~" through the single_label string.
        findViewById<TextView>(R.id.account_type).text = getString(
          R.string.single_label,
          " ~" + capitalizeWords(Constant.App.roleName(activeRole))
        )
        findViewById<TextView>(R.id.label_b_summary).text =
          classData.getJSONObject("summary").getString("label")
        findViewById<TextView>(R.id.label_t_summary).text =
          classData.getJSONObject("summary").getString("label")
        findViewById<TextView>(R.id.summary).text =
          classData.getJSONObject("summary").getString("figure")
        val imageProfileIcon = findViewById<AppCompatImageView>(R.id.icon)
        loadImage(
          imageProfileIcon,
          "https://cdn.iconscout.com/icon/free/png-256/avatar-380-456332.png"
        )
        // Each branch only reveals views or fills lists for its own role; a redraw never hides
        // views revealed earlier, and the corporate branch shows nothing.
        when (activeRole) {
            Constant.App.Roles.INDIVIDUAL_CLIENT -> {
                // The pending-order badge shows only when lastOrder has fields and its
                // order_status_id is 1; an empty lastOrder skips the getInt.
                if (classData.getJSONObject("lastOrder").length() > 0 && classData.getJSONObject("lastOrder")
                    .getInt("order_status_id") == 1
                ) {
                    findViewById<LinearLayout>(R.id.badge_label).visibility = View.VISIBLE
                }
                findViewById<CardView>(R.id.go_track_top).visibility = View.VISIBLE
                findViewById<CardView>(R.id.go_buy_top).visibility = View.VISIBLE
            }
            Constant.App.Roles.CORPORATE_CLIENT -> {
            }
            Constant.App.Roles.SUPPLIER -> {
                // Shared holder so the list events see the materials loaded below
                val supplies = Ref.ObjectRef<JSONArray>()
                supplies.element = JSONArray()
                val roles = classData.getJSONArray("roles")
                // The list starts from the empty array in the holder; setNewLoad below swaps in
                // the real data once the supplier role is found.
                supplyList = Jallebex.setContext(this@Dashboard)
                        .load(supplies.element)
                        .setSingleLayout(
                                R.layout.unit_supply,
                                true
                        )
                        .dataMapTextView(R.id.item, "item")
                        .dataMapTextView(R.id.quantity, "detail")
                        .dataMapTextView(R.id.location, "location")
                        .intoRecyclerView(R.id.all_supplies)
                        .getEvents(SupplyEvents(this@Dashboard, supplies))
                // Scans roles for the supplier code; with no match the list stays empty and
                // supplierAt keeps its old value.
                for (i in 0 until roles.length()) {
                    if (roles.getJSONObject(i).getString("code") == Constant.App.roleCode(Constant.App.Roles.SUPPLIER)) {
                        supplierAt = i
                        // The holder keeps the raw materials array, while the list shows
                        // cleanSupplies' copy, which adds the locally paused supplies at the end.
                        supplies.element = roles.getJSONObject(supplierAt).getJSONObject("details").getJSONArray("materials")
                        supplyList.setNewLoad(cleanSupplies(supplies.element)).notifyDataSetChanged()
                        break
                    }
                }
                findViewById<CardView>(R.id.my_supplies).visibility = View.VISIBLE
                // The add button gets the same holder, so it sees the materials loaded above.
                findViewById<TextView>(R.id.add_supply).setOnClickListener(SupplyClickListener(this@Dashboard, supplies))
            }
            Constant.App.Roles.TRUCK_OWNER -> {
                // Shared holder so the list events see the trucks loaded below
                val trucks = Ref.ObjectRef<JSONArray>()
                trucks.element = JSONArray()
                findViewById<CardView>(R.id.my_trucks).visibility = View.VISIBLE
                val roles = classData.getJSONArray("roles")
                // Built the same way as the supply list, with registration number and status bound
                // per row.
                trucksList = Jallebex.setContext(this@Dashboard)
                        .load(trucks.element)
                        .setSingleLayout(
                                R.layout.unit_truck,
                                true
                        )
                        .dataMapTextView(R.id.plate, "registration_number")
                        .dataMapTextView(R.id.status, "status")
                        .intoRecyclerView(R.id.all_trucks)
                        .getEvents(DisplayProfileEvent(this@Dashboard, trucks))
                // Same scan as for suppliers; without a truck-owner role the list stays empty.
                for (i in 0 until roles.length()) {
                    if (roles.getJSONObject(i).getString("code") == Constant.App.roleCode(Constant.App.Roles.TRUCK_OWNER)) {
                        truckOwnerAt = i
                        trucks.element = roles.getJSONObject(truckOwnerAt).getJSONObject("details").getJSONArray("trucks")
                        trucksList.setNewLoad(trucks.element).notifyDataSetChanged()
                        break
                    }
                }
                // Opening AddTruck is the only way to add; the list refreshes only through a later
                // redraw.
                findViewById<TextView>(R.id.add_truck).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        startActivity(
                          Intent(
                            this@Dashboard,
                            AddTruck::class.java
                          )
                        )
                    }
                })
            }
            Constant.App.Roles.DRIVER -> {
                // The communicator is stored app-wide and then invoked once right away, so
                // setUpDriver runs now and again each time it is invoked from elsewhere.
                Constant.App.communicator = object : Communicator {
                    // Any data passed in is ignored; each call just reruns setUpDriver.
                    override fun onDataCommunicated(data: JSONObject) {
                        setUpDriver()
                    }
                }
                Constant.App.communicator.onDataCommunicated(JSONObject())
            }
        }
    }

    private fun updateWhereIam(path: String) {
        // Tracking starts only while the app-wide trackMe flag is on; otherwise the path is not
        // saved.
        if (Constant.App.trackMe) runOnForeground(path)
    }

    /**
     * Click handler for the dashboard tiles; each branch compares the clicked view's id with the
     * id of a view looked up in this layout.
     */
    fun menuClicked(view: View) {
        when (view.id) {
            findViewById<LinearLayout>(R.id.go_profile).id -> startActivity(
                    Intent(
                            this@Dashboard,
                            Profile::class.java
                    )
            )
            findViewById<LinearLayout>(R.id.go_wallet).id -> startActivity(
              Intent(
                this@Dashboard,
                Wallet::class.java
              )
            )
            findViewById<LinearLayout>(R.id.go_orders).id -> startActivity(
              Intent(
                this,
                Summary::class.java
              )
            )
            // The pay form lives in popup_pay; its inflated holder and the alert both go to
            // PayPopupClick, which handles the positive button.
            findViewById<CardView>(R.id.go_pay).id -> {
                val alert = Alert(this)
                val holder = alert.setView(R.layout.popup_pay)
                alert.setTitle("Pay")
                alert.setNegativeBtn("Cancel")
                alert.setPositiveBtn("Pay", PayPopupClick(holder, alert))
                alert.showAlertDialogue()
            }
            // Selling is offered only when canSell is true; otherwise the popup for the current
            // load opens, anchored at the sell icon.
            findViewById<CardView>(R.id.go_sell_top).id -> if (canSell) {
              // The Sell screen opens only after a material is picked, because selectService calls
              // the communicator only for material items.
              selectService(view, object : Communicator {
                override fun onDataCommunicated(data: JSONObject) {
                  startActivity(
                          Intent(
                                  this@Dashboard,
                                  Sell::class.java
                          )
                  )
                }
              })
            } else {
              showPopupWindow(findViewById(R.id.icon_sell))
            }
            // Buying follows the same pick-service-then-material path before opening Buy.
            findViewById<CardView>(R.id.go_buy_top).id -> selectService(view, object : Communicator {
              override fun onDataCommunicated(data: JSONObject) {
                startActivity(
                        Intent(
                                this@Dashboard,
                                Buy::class.java
                        )
                )
              }
            })
            findViewById<CardView>(R.id.go_track_top).id -> startActivity(
              Intent(
                this,
                Track::class.java
              )
            )
        }
    }

    /**
     * Picks the loader for the active role; each callback replaces classData, saves it and
     * redraws, so a completed fetch ends in displayProfile.
     */
    private fun fetchData(onRefresh: Boolean) {
        when (activeRole) {
            Constant.App.Roles.INDIVIDUAL_CLIENT -> Constant.App.loadIndividualData(onRefresh, this, object : RefreshEvent {
                override fun startedRefreshing() {}
                override fun doneRefreshing(dataBack: JSONObject) {
                    classData = dataBack
                    Constant.App.saveClassData(this@Dashboard, classData)
                    displayProfile()
                }
            }, classData)
            // The corporate loader takes no classData argument, unlike the other four.
            Constant.App.Roles.CORPORATE_CLIENT -> Constant.App.loadCorporateData(onRefresh, this, CorporateRefreshEvent())
            Constant.App.Roles.SUPPLIER -> Constant.App.loadSupplierData(onRefresh, this, object : RefreshEvent {
                override fun startedRefreshing() {}
                override fun doneRefreshing(dataBack: JSONObject) {
                    classData = dataBack
                    Constant.App.saveClassData(this@Dashboard, classData)
                    displayProfile()
                }
            }, classData)
            Constant.App.Roles.TRUCK_OWNER -> Constant.App.loadTransporterData(onRefresh, this, object : RefreshEvent {
                override fun startedRefreshing() {}
                override fun doneRefreshing(dataBack: JSONObject) {
                    classData = dataBack
                    Constant.App.saveClassData(this@Dashboard, classData)
                    displayProfile()
                }
            }, classData)
            Constant.App.Roles.DRIVER -> Constant.App.loadDriverData(onRefresh, this, object : RefreshEvent {
                override fun startedRefreshing() {}
                override fun doneRefreshing(dataBack: JSONObject) {
                    classData = dataBack
                    Constant.App.saveClassData(this@Dashboard, classData)
                    displayProfile()
                }
            }, classData)
        }
    }

    /**
     * Keeps the menu so setMenu can rebuild it on later redraws.
     */
    override fun onCreateOptionsMenu(menus: Menu): Boolean {
        menu = menus
        setMenu()
        return true
    }

    /**
     * Rebuilds the menu from scratch on each call, so repeated redraws do not stack entries.
     */
    private fun setMenu() { //inflate menu
        if (!::menu.isInitialized) return
        menu.clear()
        menuInflater.inflate(R.menu.dashboard_menu, menu)
        val roles = classData.getJSONArray("roles")
        // The role switcher's submenu lists every role except the active one, each with its index
        // in "roles" as the item id.
        val subMenu = menu.findItem(R.id.action_switch).subMenu
        subMenu.clear()
        for (i in 0 until roles.length()) {
            if (!Constant.App.isTheActiveRole(roles.getJSONObject(i).getString("code"), activeRole)) {
                // Example: roles [A (active), B, C] give items with ids 1 and 2;
                // onOptionsItemSelected turns the id back into the index into roles.
                subMenu.add(0, i, 0, roles.getJSONObject(i).getString("name"))
            }
        }
        // The switcher is hidden when there is only one role, since there would be nothing to
        // switch to.
        menu.findItem(R.id.action_switch).isVisible = roles.length() > 1
    }

    /**
     * Shows the driver's current load below the sell icon: the load's fields, a numbered list of
     * selling entries and, for status 3, the client card with dial and navigate actions.
     */
    private fun showPopupWindow(anchorView: View) {
        try {
            // Inflated without a parent, because the view is handed to a PopupWindow rather than
            // added to a layout.
            val layoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupView = layoutInflater.inflate(
                    R.layout.selling_items,
                    null
            )
            // Status 1 reveals the cancel action; status 3 fills the client details and reveals
            // complete_delivery; the chosen view is made visible after the when.
            val status = last.getInt("status_id")
            when (status) {
                1 -> popupView.findViewById<TextView>(R.id.cancel)
                3 -> {
                    val extras = last.getJSONObject("extras")
                    // The order estimate is formatted with asMoney and goes in the fourth field,
                    // which starts hidden.
                    popupView.findViewById<TextView>(R.id.fourth).text =
                      Constant.App.asMoney(extras.getString("order_estimate"))
                    popupView.findViewById<TextView>(R.id.fourth).visibility =
                      View.VISIBLE
                    popupView.findViewById<CardView>(R.id.client_details_tab).visibility =
                      View.VISIBLE
                    popupView.findViewById<TextView>(R.id.client_name).text =
                      extras.getString("client_name")
                    popupView.findViewById<TextView>(R.id.client_site).text =
                      getString(
                        R.string.site_label,
                        extras.getString("site_area"),
                        extras.getString("site_name")
                      )
                    popupView.findViewById<TextView>(R.id.client_mobile).text =
                      extras.getString("client_phone")
                    popupView.findViewById<AppCompatImageView>(R.id.client_mobile_dial)
                      .setOnClickListener(
                              object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                  // ACTION_DIAL only opens the dialer with the number filled in;
                                  // it does not place the call.
                                  val intent = Intent(Intent.ACTION_DIAL)
                                  intent.data = Uri.parse(
                                    "tel:" + extras.getString("client_phone")
                                  )
                                  startActivity(intent)
                                }
                              }
                      )
                    popupView.findViewById<AppCompatImageView>(R.id.client_site_navigate)
                      .setOnClickListener(
                              object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                  // A navigation URI aimed at the site's stored location string;
                                  // setPackage below sends it to one maps app.
                                  val gmmIntentUri = Uri.parse(
                                    "google.navigation:q=" + extras.getString(
                                      "site_location"
                                    )
                                  )
                                  val mapIntent = Intent(
                                    Intent.ACTION_VIEW,
                                    gmmIntentUri
                                  )
                                  mapIntent.setPackage("com.google.android.apps.maps")
                                  startActivity(mapIntent)
                                }
                              }
                      )
                    popupView.findViewById<CardView>(R.id.client_details_tab).visibility =
                      View.VISIBLE
                    popupView.findViewById<CardView>(R.id.last_five_tab).visibility =
                      View.GONE
                    popupView.findViewById<TextView>(R.id.complete_delivery)
                }
                else -> null
            }!!.visibility = View.VISIBLE
            // All selling entries are bound here; intoRecyclerView also gets a 5.
            val selling = Jallebex.setContext(this)
                    .load(classData.getJSONArray("selling"))
                    .setSingleLayout(R.layout.unit_selling)
                    .dataMapTextView(R.id.material_detail, "material_type")
                    .dataMapTextView(R.id.price, "material_quantity")
                    .dataMapTextView(R.id.date, "status")
            selling.intoRecyclerView(
              popupView.findViewById<RecyclerView>(R.id.all_orders),
              5
            ).getEvents(object : Event {
                override fun onClick(view: View, adapterPosition: Int) {
                }

                override fun onLongClick(view: View, adapterPosition: Int) {
                }

                // Numbers rows from 1 and alternates the background: position 0 shows "1" on dim,
                // position 1 shows "2" on white_fade.
                override fun onBindItem(view: View, position: Int) {
                    view.findViewById<TextView>(R.id.position).text =
                      (position + 1).toString()
                    view.findViewById<LinearLayout>(R.id.transaction_holder)
                      .setBackgroundColor(
                        if (position % 2 == 0) ContextCompat.getColor(
                          this@Dashboard,
                          R.color.dim
                        ) else ContextCompat.getColor(
                          this@Dashboard,
                          R.color.white_fade
                        )
                      )
                }
            })
            // Plays the location_compute animation in the popup with Glide.
            Glide.with(this@Dashboard).asGif().load(R.drawable.location_compute)
              .into(popupView.findViewById<AppCompatImageView>(R.id.location_compute))
            // The first three fields come from last; a missing key throws before the popup is
            // built.
            popupView.findViewById<TextView>(R.id.first).text = last.getString("material_type")
            popupView.findViewById<TextView>(R.id.second).text =
              last.getString("material_item")
            popupView.findViewById<TextView>(R.id.third).text =
              last.getString("material_quantity")
            // The last argument makes the popup focusable, so it takes input while shown.
            val popupWindow = PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true)
            // Both handlers get the popup so they can act on the open window.
            popupView.findViewById<TextView>(R.id.cancel).setOnClickListener(CancelLoadClick(this, popupWindow))
            popupView.findViewById<TextView>(R.id.complete_delivery).setOnClickListener(PopupWindowClickListener(this, popupWindow))
            // A background drawable is set so the outside-touch flag below takes effect and a tap
            // outside closes the popup.
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popupWindow.isOutsideTouchable = true
            popupWindow.animationStyle = R.style.ZoomAnimation
            // Any exception thrown while reading last or building the view is caught, and the
            // popup is then not shown.
            popupWindow.showAsDropDown(anchorView)
        } catch (e: Exception) {
        }
    }

    /**
     * Role items from setMenu use the role's index as their id, so any id not matched by the two
     * menu entries is checked against the size of roles.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The switcher only opens its submenu; the choice arrives later as a role item.
            R.id.action_switch -> {}
            R.id.action_logout_out -> {
                // Clears the session before going to Login, and finishes so back does not return
                // to the dashboard.
                Constant.App.logoutUser(this)
                startActivity(Intent(this, Login::class.java))
                finish()
            }
            else -> {
                val roles = classData.getJSONArray("roles")
                // Example: with three roles, an id of 2 picks roles[2]; ids of 3 or more are
                // ignored.
                if (item.itemId < roles.length()) {
                    Constant.App.showToast("role switched to " + roles.getJSONObject(item.itemId).getString("name"))
                    Constant.App.setRole(
                            this,
                            roles.getJSONObject(item.itemId).getString("code"),
                            classData
                    )
                    // Restarts this activity so onCreate reads the newly stored role and draws for
                    // it.
                    startActivity(Intent(this, javaClass))
                    finish()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs on each return to the screen, including just after creation.
     */
    override fun onResume() {
        super.onResume()
        // Progress is set up again on each resume.
        Constant.App.initProgress(this)
        // A lost session sends the user to Login before any drawing.
        if (!SessionManager(this).isLoggedIn) { // User is not logged in
            startActivity(Intent(this, Login::class.java))
            finish()
        } else if (redrawOnResume) {
            // The stored data is read again when the screen comes back, so changes saved while
            // away show up without a fetch.
            classData = Constant.App.getAppData(this)
            displayProfile()
        }
        // Set after the first resume so only later returns trigger the redraw above.
        redrawOnResume = true
    }

    /**
     * Builds a two-level menu: one submenu per service (group 0, id = service index), each holding
     * that service's materials (group 1, id = material index).
     */
    fun selectService(view: View?, communicator: Communicator? = null) {
        val popupMenu = PopupMenu(this, view)
        // Materials are keyed by service "id" inside selection.materials, so every service id must
        // have an array there.
        val services = classData.getJSONObject("selection").getJSONArray("services")
        for (i in 0 until services.length()) {
            // Example: services [{id "s1", name "Sand"}] with materials {"s1": [{id "m9", name
            // "Fine"}]} give a "Sand" submenu holding "Fine".
            val subMenu = popupMenu.menu.addSubMenu(
                    0,
                    i,
                    0,
                    services.getJSONObject(i).getString("name")
            )
            val materials = classData.getJSONObject("selection").getJSONObject("materials").getJSONArray(services.getJSONObject(i).getString("id"))
            for (j in 0 until materials.length()) {
                subMenu.add(1, j, 0, materials.getJSONObject(j).getString("name"))
            }
        }
        // The two picks are recorded in turn: opening a service submenu stores its id, and picking
        // a material then looks up that id.
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                when (menuItem.groupId) {
                    0 -> {
                        // Tapping a submenu header arrives here too, so the service id is stored
                        // before its materials are shown.
                        Constant.App.productSelected.put("serviceName", menuItem.title)
                        // For the example, picking "Sand" stores selectedServiceId "s1".
                        Constant.App.selectedBuyData.put("selectedServiceId", classData.getJSONObject("selection").getJSONArray("services").getJSONObject(menuItem.itemId).getString("id"))
                    }
                    1 -> {
                        Constant.App.productSelected.put("materialName", menuItem.title)
                        // The material index is resolved under the service stored above; picking
                        // "Fine" stores "m9".
                        Constant.App.selectedBuyData.put(
                                "selectedMaterialId",
                                classData.getJSONObject("selection").getJSONObject("materials").getJSONArray(Constant.App.selectedBuyData.getString("selectedServiceId")).getJSONObject(menuItem.itemId).getString("id")
                        )
                        // The follow-up action runs only after a material is picked, never after a
                        // service alone.
                        if (communicator != null) communicator.onDataCommunicated(JSONObject())
                    }
                }
                return true
            }
        })
        popupMenu.show()
    }

    /**
     * The toast shows after the default back handling has run.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Constant.App.showToast("going on pause")
    }

    /**
     * Saves the path under "track_order" before starting GPSTrack as a foreground service.
     */
    private fun runOnForeground(path: String = "0000") {
        Constant.App.saveData(this@Dashboard, "track_order", path)
        ContextCompat.startForegroundService(
          this,
          Intent(this, GPSTrack::class.java)
        )
    }

    /**
     * Opens a pick list for the detail or class field in a form whose root is holder; clicks on
     * other views return at once.
     */
    fun popClick(view: View, holder: View) {
        val popupMenu: PopupMenu
        val dataArray: JSONArray
        val editText: TextView
        when (view.id) {
            holder.findViewById<TextInputLayout>(R.id.detail_drop).id -> {
                // Both lists are keyed by the chosen material id, so a material must be picked
                // first; an empty id shows a toast and stops here.
                if (Constant.App.selectedBuyData.getString("selectedMaterialId") == "") {
                    Constant.App.showToast("Please select Material first")
                    return
                }
                editText = holder.findViewById<TextInputEditText>(R.id.detail)
                // Details for the picked material are read from selection.details under the
                // material id.
                dataArray = classData.getJSONObject("selection").getJSONObject("details").getJSONArray(Constant.App.selectedBuyData.getString("selectedMaterialId"))
                // An empty list still opens an empty menu after the toast.
                if (dataArray.length() <= 0) Constant.App.showToast("Detail selection not applicable")
            }
            holder.findViewById<TextInputLayout>(R.id.classes_drop).id -> {
                if (Constant.App.selectedBuyData.getString("selectedMaterialId") == "") {
                    Constant.App.showToast("Please select Material first")
                    return
                }
                editText = holder.findViewById<TextInputEditText>(R.id.classes)
                // Classes are looked up the same way, under selection.classes.
                dataArray = classData.getJSONObject("selection").getJSONObject("classes").getJSONArray(Constant.App.selectedBuyData.getString("selectedMaterialId"))
                if (dataArray.length() <= 0) Constant.App.showToast("Class selection not applicable")
            }
            else -> return
        }
        // Each item's id is its index in dataArray, which PopMenuItemClick gets to map a pick back
        // to its entry, along with the field to fill.
        popupMenu = PopupMenu(this, view)
        for (i in 0 until dataArray.length()) {
            popupMenu.menu.add(0, i, 0, dataArray.getJSONObject(i).getString("name"))
        }
        popupMenu.setOnMenuItemClickListener(PopMenuItemClick(editText, holder, dataArray))
        popupMenu.show()
    }

    fun cleanSupplies(supply: JSONArray): JSONArray {
        // Marks every supply as online and appends the locally paused supplies
        val paused = getPausedSupplies()
        val cleaned = JSONArray()
        for (i in 0 until supply.length()) {
            // The input objects are changed in place, so the caller's array also carries "online":
            // true afterwards.
            supply.getJSONObject(i).put("online", true)
            cleaned.put(supply.getJSONObject(i))
        }
        // Example: two materials and one paused supply give three rows, the first two marked
        // online and the third as it was stored.
        for (s in 0 until paused.length()) cleaned.put(paused.getJSONObject(s))
        return cleaned
    }

    /**
     * Reads all rows of the local paused_supplies table.
     */
    fun getPausedSupplies(): JSONArray {
        val paused = JSONArray()
        Constant.App.dataStore(this)
          .readAll()
          .fromTable("paused_supplies")
          .asJSONArray()
          .execute(PausedSuppliesRead(paused))
        // Returns the same array passed to PausedSuppliesRead, so it holds whatever rows that
        // callback has added to it.
        return paused
    }

    /**
     * Moves one supply in or out of the local paused_supplies table; true stores it, false deletes
     * the row with its "id".
     */
    fun pauseSupplies(supply: JSONObject, paused: Boolean) {
        // The "online" flag that cleanSupplies adds is dropped so it is not written with the
        // stored supply.
        supply.remove("online")
        if (paused) { //insert into paused supplies
            Constant.App.dataStore(this@Dashboard)
              .insert(supply)
              .intoTable("paused_supplies")
              .execute(EmptyInsert())
        } else if (!paused) { //remove from paused supplies
            // Deletion matches on the supply's "id" string, so the supply must carry one.
            Constant.App.dataStore(this@Dashboard)
              .delete()
              .where("id", supply.getString("id"))
              .fromTable("paused_supplies")
              .execute(PauseDeleteLogger())
        }
    }

    /**
     * Works through three states in order: no permission, then location switched off, then reading
     * the selling state; each later state is reached only by calling this again, as
     * onRequestPermissionsResult does after a grant.
     */
    private fun setUpDriver() { //Location permission and location service are required before tracking
        if (!Constant.App.isPermissionGranted(this, "gps")) { //Gps permission is not granted yet
            // When the system says a reason should be shown, the explaining dialog asks again;
            // otherwise the request goes out at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
              )
            ) { // Explain to the user why the permission is needed
                askLocationPermission()
            } else { // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                  this,
                  arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                  locationPermission
                )
            }
        } else if (!Constant.App.isLocationEnabled(this)) { //Gps permissions are granted but gps is not on prompt user to switch on that location
            // Blocks use until location is on: Turn On opens the system location settings, and
            // Exit closes the activity.
            val alert = Alert(this)
            alert.setMessage("Your Location is not turned on. This app requires you to turn on your location.")
            alert.setPositiveBtn(
                    "Turn On",
                    object : AlertClick {
                        override fun onClicked() { //on clicked go to setting and turn on location
                            val intent = Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS
                            )
                            startActivity(intent)
                            alert.dismissAlertDialogue()
                        }
                    }
            )
            alert.setNegativeBtn(
                    "Exit",
                    object : AlertClick {
                        override fun onClicked() { //on clicked exit the app
                            finish()
                        }
                    }
            )
            // Not cancelable, so the dialog can only close through one of its two buttons.
            alert.isCancelable = false
            alert.showAlertDialogue()
        } else { //All good, show the current selling state
            //document path defaults to the profile phone
            Constant.App.documentPath = classData.getJSONObject("profile").getString("phone")
            // With no selling entries, last and canSell keep their earlier values and only the
            // sell card is shown.
            if (classData.getJSONArray("selling").length() > 0) {
                // Only the newest entry, at index 0, decides the state; all three badges are
                // hidden first so only the matching one shows.
                last = classData.getJSONArray("selling").getJSONObject(0)
                findViewById<LinearLayout>(R.id.badge_selling).visibility = View.GONE
                findViewById<LinearLayout>(R.id.badge_label).visibility = View.GONE
                findViewById<LinearLayout>(R.id.badge_delivering).visibility = View.GONE
                // Status 1 means a load is on offer, status 3 an active delivery, and any other
                // value allows selling again.
                when (last.getInt("status_id")) {
                    1 -> {
                        findViewById<LinearLayout>(R.id.badge_selling).visibility = View.VISIBLE
                        canSell = false
                        // Passes a fixed path to updateWhereIam for status 1.
                        updateWhereIam("0700123456")
                    }
                    3 -> {
                        // Tracked under the delivery's path, the order id and the load id
                        updateWhereIam(last.getJSONObject("extras").getString("order_id") + "_" + last.getString("id"))
                        findViewById<LinearLayout>(R.id.badge_label).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.badge_delivering).visibility =
                          View.VISIBLE
                        // Selling is blocked while a delivery is active, and the driver is asked
                        // to resume it.
                        canSell = false //here we prompt order delivery
                        Alert(this@Dashboard).apply {
                            setMessage(
                                    "Hello " + capitalizeWords(
                                      classData.getJSONObject("profile").getString(
                                        "full_name"
                                      )
                                    ) + " , you have an active Delivery."
                            )
                            setPositiveBtn(
                                    "Resume Delivery",
                                    object : AlertClick {
                                        override fun onClicked() {
                                            // Closed on the way to the delivery, so a return
                                            // here finds no earlier prompt left open
                                            dismissAlertDialogue()
                                            // Rebuilds the same order_id_id key used for tracking
                                            // above and sets it as the document path.
                                            val inProgress = last
                                            val pathKey =
                                              inProgress.getJSONObject("extras").getString(
                                                "order_id"
                                              ) + "_" + inProgress.getString("id")
                                            Constant.App.documentPath = pathKey
                                            // The path is added to the entry itself, so
                                            // DriverDelivery gets it inside the JSON passed as the
                                            // "data" extra.
                                            inProgress.put("track_path", Constant.App.documentPath)
                                            startActivity(
                                                    Intent(
                                                            this@Dashboard,
                                                            DriverDelivery::class.java
                                                    ).putExtra("data", inProgress.toString())
                                            )
                                        }
                                    }
                            )
                        }.run { showAlertDialogue() }
                    }
                    else -> {
                        // Any other status, such as a finished load, allows selling again.
                        canSell = true
                    }
                }
            }
            // The sell card is shown once both the permission and location checks pass.
            findViewById<CardView>(R.id.go_sell_top).visibility = View.VISIBLE
        }
    }

    /**
     * Splits on single spaces, runs each piece through CapitalizeWord and rejoins with single
     * spaces, so the number of spaces is kept.
     */
    private fun capitalizeWords(string: String): String {
        return string.split(" ").joinToString(" ", transform = CapitalizeWord)
    }

    override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray
    ) {
        // Only the result of this screen's location request is handled.
        if (requestCode == locationPermission) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant, setUpDriver runs again so the location-enabled check and the
                // selling state follow.
                setUpDriver()
            } else {
                // A denial, or a cancelled request with empty results, shows the explaining
                // dialog, which asks again or closes the screen.
                askLocationPermission()
            }
        }
    }

    /**
     * Explains why location is needed: Grant closes this dialog and asks for permission again, and
     * Exit finishes the activity.
     */
    private fun askLocationPermission() {
        val alert = Alert(this)
        alert.setMessage("This app requires location permission granted to track your location.")
        alert.setPositiveBtn("Grant", object : AlertClick {
            override fun onClicked() { //on clicked request the permission again
                alert.dismissAlertDialogue()
                ActivityCompat.requestPermissions(
                        this@Dashboard,
                        arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                        locationPermission
                )
            }
        })
        alert.setNegativeBtn(
                "Exit",
                object : AlertClick {
                    override fun onClicked() { //on clicked exit the app
                        finish()
                    }
                }
        )
        // Not cancelable, so the user must choose Grant or Exit; there is no state left without
        // location access.
        alert.isCancelable = false
        alert.showAlertDialogue()
    }

    /**
     * The corporate client's refresh: replaces classData, stores it and redraws, as the other
     * roles' callbacks do.
     */
    inner class CorporateRefreshEvent : RefreshEvent {
        override fun startedRefreshing() {}
        override fun doneRefreshing(dataBack: JSONObject) {
            classData = dataBack
            Constant.App.saveClassData(this@Dashboard, classData)
            displayProfile()
        }
    }
}
