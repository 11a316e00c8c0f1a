/*
 * Shows the user's profile screen: name, phone and email, the roles the user holds, the roles they
 * could still add and, when the active role is driver, the linked truck. The cached data in
 * classData is the single source for the screen, and display() rebuilds every view from it. Each
 * edit (profile update, truck link or unlink) goes to the server through
 * Constant.App.pushDataToServer, and on success the accepted values are written into classData,
 * saved with Constant.App.saveClassData and redrawn by calling display() again. onResume and
 * swipe-to-refresh both go through fetchData, which picks a loader by the active role and hands
 * the result to showFetched, which replaces classData and redraws.
 */
package com.dralelix

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputEditText
import com.dralelix.actions.FetchEvents
import com.dralelix.actions.RefreshEvent
import com.dralelix.helper.Alert
import com.dralelix.helper.AlertClick
import com.dralelix.helper.Progress
import com.dralelix.ini.Constant
import com.jallebex.twirrylibrary.Jallebex
import com.jallebex.twirrylibrary.recyclerview.finalizers.Event
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity is its own swipe-to-refresh listener; initialize registers it on the refresh
 * layout.
 */
class Profile : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Rows for the held-roles list, rebuilt on every display() call; each row has "name", "code"
     * and "status" keys.
     */
    private var roles = JSONArray()
    /**
     * Codes and names of the roles the user does not hold, rebuilt on every display() call; the
     * popup menu item id i refers to entry i of this array.
     */
    private var availableRoles = JSONArray()
    /**
     * Index of the driver entry in classData's "roles" array, found in display(); the link and
     * unlink callbacks use it to write the truck into that entry. It keeps its old value (0 at
     * start) if no driver entry is found.
     */
    internal var driverRolePosition = 0
    /**
     * A swipe gesture refetches with forceNew left at its default of false.
     */
    override fun onRefresh() {
        fetchData()
    }

    /**
     * Cached app data, seeded in initialize and replaced in showFetched; display() and the edit
     * dialog expect a "profile" object and a "roles" array, and getJSONObject/getJSONArray throw
     * if either is missing.
     */
    internal var classData = JSONObject()
    /**
     * The layout must be set before any findViewById, and the toolbar becomes the action bar so
     * the up arrow reaches onOptionsItemSelected as android.R.id.home.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initialize()
    }

    /**
     * Wires the refresh listener and the edit dialog, loads the cached data, then draws the screen
     * once.
     */
    private fun initialize() {
        Constant.App.initProgress(this)
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        // The cache is loaded before display() runs at the end of this method, since display()
        // reads it straight away.
        classData = Constant.App.getAppData(this)

        // The edit icon opens the popup_profile dialog, prefilled with the cached name, phone and
        // email.
        findViewById<AppCompatImageView>(R.id.edit).setOnClickListener{
            // Read at click time, so the dialog shows whatever classData holds after the latest
            // refresh or save.
            val userData = classData.getJSONObject("profile")

            val alert = Alert(this)
            val view = alert.setView(R.layout.popup_profile)

            // The placeholder and error drawable are the same account icon, so the dialog shows
            // that icon while the image loads or if it fails.
            Glide.with(this@Profile).load("https://cdn.iconscout.com/icon/free/png-256/avatar-380-456332.png")
                .apply(RequestOptions().circleCrop().placeholder(R.drawable.ic_account_black_24dp).error(R.drawable.ic_account_black_24dp))
                .circleCrop()
                .into(view.findViewById<AppCompatImageView>(R.id.user_icon))

            view.findViewById<CardView>(R.id.cancel).setOnClickListener {
                alert.dismissAlertDialogue()
            }


            // Builds the request from the three fields; the request keys (name, mobile, email)
            // differ from the cache keys (full_name, phone, email), and the mapping back happens
            // on success.
            view.findViewById<CardView>(R.id.update).setOnClickListener {
                val progress = Progress(this, "", "Saving profile ...")
                progress.persistable(true)


                val data = JSONObject()

                // Field text is sent as typed, with no trimming or checks here, so an empty field
                // is sent as an empty string.
                data.put("name",view.findViewById<TextInputEditText>(R.id.input_0).text.toString())
                data.put("mobile", view.findViewById<TextInputEditText>(R.id.input_1).text.toString())
                data.put("email", view.findViewById<TextInputEditText>(R.id.input_2).text.toString())

                Constant.App.pushDataToServer(this, "updateProfile", data, object : FetchEvents {
                    // The progress dialog is shown when the request starts and dismissed in
                    // doneFetching whatever the outcome.
                    override fun whileFetching(oldCache: JSONArray) {
                        progress.showDialog()
                    }

                    override fun doneFetching(newData: Boolean, appData: Constant.App.AppData) {
                        progress.dismissDialog()
                        // The accepted values go into the cached profile, which is saved and
                        // redrawn; on failure the dialog stays open with the entered values.
                        if (newData) {
                            alert.dismissAlertDialogue()
                            // Maps the sent values onto the cache keys, for example a sent "name"
                            // of "Ann" becomes profile "full_name" "Ann", before the cache is
                            // saved and the screen redrawn.
                            classData.getJSONObject("profile").put("full_name", data.getString("name"))
                                .put("phone", data.getString("mobile")).put("email", data.getString("email"))
                            Constant.App.saveClassData(this@Profile, classData)
                            display()
                            Constant.App.showToast("Profile updated successfully")
                        } else {
                            Constant.App.showToast(appData.message)
                        }
                    }
                })
            }

            // The fields are filled after the listeners are set but before the dialog is shown; a
            // missing key in the profile object throws here.
            view.findViewById<TextInputEditText>(R.id.input_0).setText(userData.getString("full_name"))
            view.findViewById<TextInputEditText>(R.id.input_1).setText(userData.getString("phone"))
            view.findViewById<TextInputEditText>(R.id.input_2).setText(userData.getString("email"))

            // Picking a new image is not handled yet
            view.findViewById<AppCompatImageView>(R.id.select_image).setOnClickListener { }

            alert.showAlertDialogue()
        }

        display()
    }



    /**
     * Rebuilds the whole screen from classData; both arrays are reset first so that repeated
     * calls, after a refresh or an edit, do not append duplicate rows.
     */
    internal fun display() {
        roles = JSONArray()
        availableRoles = JSONArray()
        // Both truck views start hidden; only the driver branch below shows one of them, so for
        // other roles both stay hidden.
        findViewById<LinearLayout>(R.id.linked).visibility = View.GONE
        findViewById<TextView>(R.id.not_linked).visibility = View.GONE
        // Every role a user can hold: role code and display name
        val allRoles = arrayOf(
            listOf<String>("XTON", "TRUCK_OWNER".toLowerCase()),
            listOf("XIND", "INDIVIDUAL_CLIENT".toLowerCase()),
            listOf("XSUP", "SUPPLIER".toLowerCase()),
            listOf("XCOR", "CORPORATE_CLIENT".toLowerCase()),
            listOf("XDRI", "DRIVER".toLowerCase())
        )

        val activeRole = Constant.App.activeRole(this)

        when (activeRole) {
            // Only the driver role gets the linked-truck card and the link/unlink button.
            Constant.App.Roles.DRIVER -> {
                val rolesData = classData.getJSONArray("roles")
                var linkedTruck = JSONObject()
                // The first role whose code matches the driver code wins; if none matches, or its
                // truck object is empty, linkedTruck stays an empty object and the "not linked"
                // view is shown.
                for (i in 0 until rolesData.length()) {
                    val role = rolesData.getJSONObject(i)
                    if (role.getString("code") == Constant.App.roleCode(Constant.App.Roles.DRIVER)) {
                        driverRolePosition = i
                        linkedTruck = role.getJSONObject("details").getJSONObject("truck")
                        break
                    }
                }

                // A truck counts as linked when its object has at least one key; unlinking stores
                // an empty object, which lands in the else branch.
                if (linkedTruck.length() > 0) {

                    // A blank registration number shows as "-------", for example "" or "  " gives
                    // dashes; a missing key throws from getString.
                    findViewById<TextView>(R.id.display_0).setText(
                        if (linkedTruck.getString("registration_number") != null && linkedTruck.getString(
                                "registration_number"
                            ).isNotBlank()
                        )
                            linkedTruck.getString("registration_number")
                        else "-------"
                    )
                    findViewById<TextView>(R.id.display_1).setText(
                        if (linkedTruck.getString("make_model") != null && linkedTruck.getString("make_model").isNotBlank())
                            linkedTruck.getString("make_model")
                        else "-------"
                    )
                    // Tonnage is an object of its own; an empty one shows dashes, otherwise its
                    // "value" string is shown.
                    findViewById<TextView>(R.id.display_2).setText(
                        if (linkedTruck.getJSONObject("tonnage").length() > 0)
                            linkedTruck.getJSONObject("tonnage").getString("value")
                        else "-------"
                    )
                    findViewById<LinearLayout>(R.id.linked).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.link_btn).setText("UnLink Truck")

                } else {
                    findViewById<TextView>(R.id.not_linked).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.link_btn).setText("Link Truck")
                }

                // The listener captures linkedTruck from this display() call; a successful link or
                // unlink calls display() again, which rebinds the button with the new state and
                // label.
                findViewById<TextView>(R.id.link_btn).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // Linked: ask for confirmation, naming the truck by its registration
                        // number, before unlinking.
                        if(linkedTruck.length() > 0){
                            val alert = Alert(this@Profile)
                            alert.setMessage("Are you sure you want to unlink yourself from "+linkedTruck.getString("registration_number"))
                            alert.setNegativeBtn("Cancel", object : AlertClick{
                                override fun onClicked() {
                                    alert.dismissAlertDialogue()
                                }
                            })
                            alert.setPositiveBtn("Unlink", object : AlertClick{
                                override fun onClicked() {
                                    // The unlink request is sent with an empty JSON body.
                                    Constant.App.pushDataToServer(this@Profile, "trucks/unlink-driver", JSONObject(), object  : FetchEvents{
                                        override fun whileFetching(oldCache: JSONArray) {
                                            Constant.App.showLoading("Unlinking...")
                                        }

                                        override fun doneFetching(
                                            newData: Boolean,
                                            appData: Constant.App.AppData
                                        ) {
                                            Constant.App.endLoading()
                                            if(newData){
                                                // Storing an empty truck object makes the next
                                                // display() show "Link Truck" and the not-linked
                                                // view.
                                                classData.getJSONArray("roles").getJSONObject(driverRolePosition).getJSONObject("details").put("truck", JSONObject())
                                                Constant.App.saveClassData(this@Profile, classData)
                                                Constant.App.showToast("Unlinking successful")
                                                display()
                                            }else{
                                                Constant.App.showToast(appData.message)
                                            }
                                        }
                                    })
                                }
                            })

                            alert.showAlertDialogue()

                        }else {
                            // Not linked: open popup_link_vehicle to enter a registration number.
                            val alert = Alert(this@Profile)
                            val view = alert.setView(R.layout.popup_link_vehicle)

                            view.findViewById<CardView>(R.id.ok_btn).setOnClickListener(object :
                                View.OnClickListener {
                                override fun onClick(v: View) {
                                    val data = JSONObject()

                                    // All spaces are removed from the entered number, for example
                                    // "AB 12 C" is sent as "AB12C".
                                    data.put(
                                        "registration_number",
                                        view.findViewById<TextInputEditText>(R.id.input_0).text.toString()
                                            .replace(" ", "")
                                    )

                                    Constant.App.pushDataToServer(this@Profile, "trucks/link-driver",
                                        data, object : FetchEvents {
                                            override fun whileFetching(oldCache: JSONArray) {
                                                view.findViewById<android.widget.ProgressBar>(R.id.loading).visibility =
                                                    View.VISIBLE
                                                view.findViewById<TextView>(R.id.loading_txt).setText(
                                                    "Linking..."
                                                )

                                                // The submit button and input are disabled while the
                                                // request runs, so a second tap cannot send it
                                                // again; the failure branch enables them again.
                                                v.isEnabled = false

                                                view.findViewById<TextInputEditText>(R.id.input_0).isEnabled =
                                                    false
                                            }

                                            override fun doneFetching(
                                                newData: Boolean,
                                                appData: Constant.App.AppData
                                            ) {
                                                if (newData) {
                                                    alert.dismissAlertDialogue()

                                                    // The truck object returned by the server goes into
                                                    // the driver entry found earlier, then the cache is
                                                    // saved and the screen redrawn.
                                                    classData.getJSONArray("roles")
                                                        .getJSONObject(driverRolePosition)
                                                        .getJSONObject("details").put(
                                                            "truck",
                                                            appData.data.getJSONObject("truck")
                                                        )

                                                    Constant.App.saveClassData(
                                                        this@Profile,
                                                        classData
                                                    )

                                                    display()

                                                    Constant.App.showToast("Linked successfully")
                                                } else {
                                                    // On failure the dialog stays open, the loading
                                                    // spinner is hidden and the label reads "Submit"
                                                    // again, so the user can correct the number and
                                                    // retry.
                                                    view.findViewById<android.widget.ProgressBar>(
                                                        R.id.loading
                                                    ).visibility = View.GONE
                                                    view.findViewById<TextView>(R.id.loading_txt).setText(
                                                        "Submit"
                                                    )

                                                    v.isEnabled = true

                                                    view.findViewById<TextInputEditText>(R.id.input_0).isEnabled =
                                                        true
                                                    Constant.App.showToast(appData.message)
                                                }
                                            }
                                        })
                                }

                            })

                            view.findViewById<CardView>(R.id.cancel_btn)
                                .setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        alert.dismissAlertDialogue()
                                    }

                                })

                            alert.showAlertDialogue()
                        }
                    }
                })

                // The card is made visible only here; for other roles its visibility is left as
                // the layout sets it.
                findViewById<CardView>(R.id.linked_vehicle).visibility = View.VISIBLE

            }
            else -> {
            }
        }

        // Lists every held role; the active role's name gets a " ~Current" suffix.
        val rolesData = classData.getJSONArray("roles")
        val activeCode = Constant.App.roleCode(activeRole)
        for (i in 0 until rolesData.length()) {
            val role = rolesData.getJSONObject(i)
            // Names are lower-cased and tagged, for example a held role named "Driver" whose code
            // equals activeCode becomes "driver ~Current"; onBindItem later highlights the suffix.
            roles.put(
                JSONObject(
                    mapOf(
                        "name" to (role.getString("name").toLowerCase() + if (role.getString("code") == activeCode) " ~Current" else ""),
                        "code" to role.getString("code"),
                        "status" to (role.getString("status") ?: "Unknown")
                    )
                )
            )
        }

        // Collects the allRoles entries whose code is not among the held roles, for example a user
        // holding two of the five codes is left with the other three.
        val rolesNotHeld = ArrayList<List<String>>()
        for (i in allRoles.indices) {
            val set = allRoles[i]
            var exist = false
            for (j in 0 until roles.length()) {
                // exist is overwritten on each pass, and the break stops at the first match, so
                // after the loop it is true only when some held role has this code.
                exist = roles.getJSONObject(j).getString("code") == set[0]
                if (exist) break
            }

            if (!exist) rolesNotHeld.add(set)

        }

        for (e in rolesNotHeld) {
            availableRoles.put(JSONObject(mapOf("code" to e[0], "name" to e[1])))
        }

        // A new popup is built on each display() call, anchored to the add-role view.
        val popup = PopupMenu(this, findViewById<TextView>(R.id.add_role))
        for (i in 0 until availableRoles.length()) {
            // Each item's id is its index i in availableRoles, which the click handler uses to
            // look up the code.
            popup.menu.add(0, i, 0, availableRoles.getJSONObject(i).getString("name"))
        }


        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // AddRole receives the chosen role code as the "role" extra; returning here
                // triggers onResume, which refetches.
                startActivity(
                    Intent(
                        this@Profile,
                        AddRole::class.java
                    ).putExtra("role", availableRoles.getJSONObject(item.itemId).getString("code"))
                )
                return true
            }

        })

        findViewById<TextView>(R.id.add_role).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With every role held, availableRoles is empty and a toast replaces the popup.
                if (availableRoles.length() > 0)
                    popup.show()
                else
                    Constant.App.showToast("You already have all the roles")
            }

        })

        // The cached profile fields fill the header; getString throws if any key is missing.
        val profileData = classData.getJSONObject("profile")
        findViewById<TextView>(R.id.full_name).setText(profileData.getString("full_name"))
        findViewById<TextView>(R.id.mobile).setText(profileData.getString("phone"))
        findViewById<TextView>(R.id.email).setText(profileData.getString("email"))

        Glide.with(this)
            .load("https://cdn.24.co.za/files/Cms/General/d/5470/79958d58e26a45fa8bfb87e6ed155e18.jpg")
            .apply(
                RequestOptions().circleCrop().placeholder(R.drawable.ic_account_black_24dp)
                    .error(R.drawable.ic_account_black_24dp)
            )
            .into(findViewById<AppCompatImageView>(R.id.icon))

        // Shows the held roles in the all_roles list with the unit_role layout, mapping "name" and
        // "status" to text views; onBindItem reads each row's JSONObject from the view's tag.
        Jallebex.setContext(this).load(roles).setSingleLayout(R.layout.unit_role)
            .dataMapTextView(R.id.role_name, "name")
            .dataMapTextView(R.id.status, "status")
            .intoRecyclerView(R.id.all_roles).getEvents(object : Event {
                override fun onBindItem(v: View, position: Int) {
                    val data = v.tag as JSONObject

                    // Only the active role's row carries the marker, and its suffix is redrawn
                    // highlighted in a dark color.
                    if (data.getString("name").contains("~Current")) {
                        v.findViewById<TextView>(R.id.role_name).text =
                            com.jallebex.twirrylibrary.ini.Constant.HelperFunctions.highlightString(
                                data.getString("name"),
                                "~Current",
                                Color.parseColor("#131613")
                            )
                    }
                    // Rows are numbered from 1, so adapter position 0 shows "1".
                    v.findViewById<TextView>(R.id.position).setText((position + 1).toString())
                    // Rows alternate backgrounds: even positions (the 1st, 3rd, and so on) use
                    // dim, odd positions use white_fade.
                    v.findViewById<LinearLayout>(R.id.role_holder).setBackgroundColor(
                        if (position % 2 == 0) ContextCompat.getColor(
                            this@Profile,
                            R.color.dim
                        ) else ContextCompat.getColor(
                            this@Profile,
                            R.color.white_fade
                        )
                    )
                }

                // Taps and long presses on role rows do nothing.
                override fun onClick(v: View, adapterPosition: Int) {
                }

                override fun onLongClick(v: View, adapterPosition: Int) {
                }

            })
    }

    /**
     * The up arrow closes the screen and reports the event as handled; any other item goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Refetches every time the screen comes back to the front, such as after AddRole closes; the
     * fetch starts before super.onResume() runs.
     */
    override fun onResume() {
        fetchData()
        super.onResume()
    }

    /**
     * Every loader's callback ends here: the fetched data is taken, the spinner stopped and the
     * screen redrawn.
     */
    private fun showFetched(dataBack: JSONObject) {
        // The fetched object replaces the cache outright rather than being merged into it.
        classData = dataBack
        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
        display()
    }

    /**
     * Picks the loader by the active role and passes forceNew through; a role without a branch
     * here starts no load. Only the driver and supplier loaders show the spinner in
     * startedRefreshing, and every loader's result ends in showFetched, which turns the spinner
     * off. The corporate loader is the only one not given the current classData.
     */
    private fun fetchData(forceNew: Boolean = false) {
        val activeRole = Constant.App.activeRole(this)

        when (activeRole) {
            Constant.App.Roles.INDIVIDUAL_CLIENT -> {
                Constant.App.loadIndividualData(forceNew, this,object : RefreshEvent{
                    override fun startedRefreshing() {

                    }

                    override fun doneRefreshing(dataBack: JSONObject) {
                        showFetched(dataBack)
                    }

                }, classData)
            }
            Constant.App.Roles.DRIVER -> {
                Constant.App.loadDriverData(forceNew, this,object : RefreshEvent{
                    override fun startedRefreshing() {
                        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
                    }

                    override fun doneRefreshing(dataBack: JSONObject) {
                        showFetched(dataBack)
                    }

                }, classData)
            }
            Constant.App.Roles.SUPPLIER -> {
                Constant.App.loadSupplierData(forceNew, this,object : RefreshEvent{
                    override fun startedRefreshing() {
                        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
                    }

                    override fun doneRefreshing(dataBack: JSONObject) {
                        showFetched(dataBack)
                    }

                }, classData)
            }
            Constant.App.Roles.TRUCK_OWNER -> {
                Constant.App.loadTransporterData(forceNew, this,object : RefreshEvent{
                    override fun startedRefreshing() {

                    }

                    override fun doneRefreshing(dataBack: JSONObject) {
                        showFetched(dataBack)
                    }

                }, classData)
            }
            Constant.App.Roles.CORPORATE_CLIENT -> {
                Constant.App.loadCorporateData(forceNew, this,object : RefreshEvent{
                    override fun startedRefreshing() {

                    }

                    override fun doneRefreshing(dataBack: JSONObject) {
                        showFetched(dataBack)
                    }

                })
            }
            else -> {
            }
        }
    }
}
