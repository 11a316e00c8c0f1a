/*
 * Lets a user apply for one extra role, chosen by the "role" intent extra. initialize maps that
 * code to a Constant.App.Roles value, flips the ViewFlipper to that role's page and wires only
 * that page's pickers. It then attaches one submit listener that reads the fields of whichever
 * role was set. Supplier rows are built through selectService and popClick, which share choices
 * through Constant.App.selectedBuyData and productSelected, and each finished row is appended to
 * materials and shown by display. The corporate page needs an image picked through
 * FilePickerActivity and stored by onActivityResult, and disableForm toggles the button and a
 * progress dialog around every request.
 */
package com.dralelix

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jaiselrahman.filepicker.activity.FilePickerActivity
import com.jaiselrahman.filepicker.config.Configurations
import com.jaiselrahman.filepicker.model.MediaFile
import com.dralelix.actions.FetchEvents
import com.dralelix.helper.Alert
import com.dralelix.helper.Communicator
import com.dralelix.helper.FileUpload
import com.dralelix.helper.Progress
import com.dralelix.ini.Constant
import com.jallebex.twirrylibrary.Jallebex
import com.jallebex.twirrylibrary.recyclerview.doers.JallebexRecyclerView
import com.jallebex.twirrylibrary.recyclerview.finalizers.Event
import java.io.File
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

class AddRole : AppCompatActivity() {

    /**
     * Set by initialize from the intent extra and read when submit is clicked to decide which
     * page's fields are sent. It stays DRIVER when the extra is missing or unknown.
     */
    var role: Constant.App.Roles = Constant.App.Roles.DRIVER
    /**
     * Supplier rows collected from the supply dialog. The same array is loaded into the recycler
     * view and sent as "materials" on supplier submit. Both the add and the remove handlers pass
     * this field to setNewLoad, so the list and the payload use the same rows.
     */
    var materials: JSONArray = JSONArray()
    /**
     * Filled in initialize. selectService and popClick read its "selection" object: "services" is
     * an array, while "materials", "details" and "classes" are objects keyed by a parent id whose
     * arrays hold entries with "id" and "name".
     */
    private var classData: JSONObject = JSONObject()
    /**
     * Assigned only when disableForm is called with true. A later call with false dismisses it, so
     * that call needs an earlier disable.
     */
    private lateinit var progress: Progress
    /**
     * Set by display, which runs only on the supplier path. The add and remove handlers use it to
     * push the changed materials array into the list.
     */
    private lateinit var jallebexRecyclerView: JallebexRecyclerView;
    /**
     * Certificate image for the corporate role. Submit checks isInitialized and will not send
     * until onActivityResult has set it. Each later image pick overwrites it.
     */
    lateinit var pictureFile: File
    /**
     * Matched in onActivityResult so only the file picker's result is handled there.
     */
    private val FILE_REQUEST_CODE = 5608

    /**
     * The layout and toolbar are set before initialize, because initialize looks up views of this
     * layout by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_role)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initialize()
    }

    /**
     * The toolbar's up arrow (android.R.id.home) closes the screen rather than navigating to a
     * parent. Other items fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each branch sets role, picks the ViewFlipper child and hooks only that page's controls:
     * child 0 for driver, 1 for supplier, 2 for corporate and for the fallback, and 3 for truck
     * owner. The submit listener is attached once after the branch and switches on role at click
     * time, so it reads the page chosen here.
     */
    private fun initialize() {
        // Loaded before the branch because the supplier popups opened later read it.
        classData = Constant.App.getAppData(this)
        when (intent.getStringExtra("role")) {
            "XCOR" -> {
                // The add-file icon opens FilePickerActivity for one non-empty PDF or image, with
                // camera capture allowed and permission checking on. Its result comes back to
                // onActivityResult under FILE_REQUEST_CODE.
                role = Constant.App.Roles.CORPORATE_CLIENT
                val pages: ViewFlipper = findViewById<ViewFlipper>(R.id.pages)
                pages.displayedChild = 2

                findViewById<AppCompatImageView>(R.id.addFile).setOnClickListener {
                    val intent = Intent(this, FilePickerActivity::class.java)
                    intent.putExtra(
                        "CONFIGS",
                        Configurations.Builder()
                            .setCheckPermission(true)
                            .setShowImages(true)
                            .setSuffixes("PDF", "PNG", "GIF", "JPEG", "JPG")
                            .enableImageCapture(true)
                            .setMaxSelection(1)
                            .setSkipZeroSizeFiles(true)
                            .build()
                    )
                    startActivityForResult(intent, FILE_REQUEST_CODE)
                }
            }
            "XDRI" -> {
                // The sacco search icon registers a Communicator on Constant.App and then opens
                // SaccoSelection. When the callback receives a JSON object, its "name" is shown in
                // page_1_input_3 and its "id" is kept in that field's tag.
                role = Constant.App.Roles.DRIVER
                val pages: ViewFlipper = findViewById<ViewFlipper>(R.id.pages)
                pages.displayedChild = 0

                findViewById<AppCompatImageView>(R.id.sacco_search).setOnClickListener {
                    // The callback is registered before startActivity so it is in place when a
                    // choice comes back. A missing "name" or "id" key makes JSONObject.getString
                    // throw.
                    Constant.App.setCommunicator(object : Communicator {
                        override fun onDataCommunicated(data: JSONObject) {
                            findViewById<EditText>(R.id.page_1_input_3).setText(
                                data.getString(
                                    "name"
                                )
                            )
                            findViewById<EditText>(R.id.page_1_input_3).tag =
                                data.getString("id")
                        }
                    })
                    startActivity(Intent(this, SaccoSelection::class.java))
                }

            }
            "XTON" -> {
                // Uses the same Communicator pattern as the driver page, but with page_4_input_0.
                // Its submit sends that field's text rather than its tag.
                role = Constant.App.Roles.TRUCK_OWNER
                findViewById<AppCompatImageView>(R.id.sacco_search_4).setOnClickListener {
                    Constant.App.setCommunicator(object : Communicator {
                        override fun onDataCommunicated(data: JSONObject) {
                            findViewById<EditText>(R.id.page_4_input_0).setText(
                                data.getString(
                                    "name"
                                )
                            )
                            findViewById<EditText>(R.id.page_4_input_0).tag =
                                data.getString("id")
                        }
                    })
                    startActivity(Intent(this, SaccoSelection::class.java))
                }
                val pages: ViewFlipper = findViewById<ViewFlipper>(R.id.pages)
                pages.displayedChild = 3

            }
            "XSUP" -> {
                role = Constant.App.Roles.SUPPLIER
                // Must run before the add_product listener can fire. selectService's update
                // handler uses jallebexRecyclerView, a lateinit that is set here.
                display()
                // Each tap opens the service popup anchored on the tapped card.
                findViewById<CardView>(R.id.add_product).setOnClickListener {
                    selectService(it)
                }
                val pages: ViewFlipper = findViewById<ViewFlipper>(R.id.pages)
                pages.displayedChild = 1
            }
            else -> {
                role = Constant.App.Roles.DRIVER
                val pages: ViewFlipper = findViewById<ViewFlipper>(R.id.pages)
                pages.displayedChild = 2
            }
        }
        // Every early return in this handler comes before disableForm(true), so a validation toast
        // leaves the form enabled. Each request's doneFetching re-enables the form, then closes
        // the screen on success or passes appData to showError.
        findViewById<CardView>(R.id.submit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var saccoNumber: String
                when (role) {
                    Constant.App.Roles.INDIVIDUAL_CLIENT -> {
                        TODO()
                    }
                    // Driver payload is competence, truck registration and sacco. The blank check
                    // runs on the sacco field's visible text, and only after it passes is the
                    // value swapped.
                    Constant.App.Roles.DRIVER -> {
                        var competence: String =
                            findViewById<EditText>(R.id.page_1_input_1).text.toString()
                        var truck_number: String =
                            findViewById<EditText>(R.id.page_1_input_2).text.toString()
                        saccoNumber = findViewById<EditText>(R.id.page_1_input_3).text.toString()

                        // Kotlin's `or` infix on Boolean does not short-circuit, so every check
                        // runs. Any blank field stops the submit with a toast.
                        if (competence.isBlank() or truck_number.isBlank()
                            or saccoNumber.isBlank()
                        ) {
                            Constant.App.showToast("Fill in all fields")
                            return;
                        }
                        // The selected sacco's id is kept in the field's tag
                        saccoNumber = findViewById<EditText>(R.id.page_1_input_3).tag.toString()
                        // This string map is wrapped by JSONObject(data) at the call, giving a
                        // flat object of these four keys with role_id "XDRI".
                        val data: HashMap<String, String> = HashMap()
                        data.put("competence_number", competence)
                        data.put("truck_registration", truck_number)
                        data.put("sacco_number", saccoNumber)
                        data.put("role_id", "XDRI")
                        // SUBMIT_ROLE selects the request, and the outcome arrives in doneFetching
                        // below.
                        Constant.App.fetchApplicationData(
                            Constant.App.Type.SUBMIT_ROLE,
                            object : FetchEvents {
                                override fun doneFetching(
                                    newData: Boolean,
                                    appData: Constant.App.AppData
                                ) {
                                    // The form is re-enabled before the branch, so the button and
                                    // dialog are reset whether the request succeeded or failed.
                                    disableForm(false)
                                    if (appData.isSuccessful) {
                                        Constant.App.showToast("Role added successfully")
                                        finish();
                                    } else {
                                        Constant.App.showError(this@AddRole, appData)
                                    }

                                }

                                // Left empty: the dialog and bar shown by disableForm(true) are
                                // this request's only progress display.
                                override fun whileFetching(oldCache: JSONArray) {
                                }
                            }, this@AddRole, false, JSONObject(data), false
                        )


                    }
                    // Built directly as a JSONObject so materials nests as a JSON array. Only
                    // kra_pin and business_name are checked, so an empty materials array is still
                    // sent.
                    Constant.App.Roles.SUPPLIER -> {

                        val kra_pin: String =
                            findViewById<TextInputEditText>(R.id.page_2_input_1).text.toString()
                        val business_name: String =
                            findViewById<TextInputEditText>(R.id.page_2_input_0).text.toString()

                        if (kra_pin.isBlank() or business_name.isBlank()
                        ) {
                            Constant.App.showToast("Fill in all fields")
                            return;
                        }

                        val data: JSONObject = JSONObject()
                        data.put("materials", materials)
                        data.put("name", business_name)
                        data.put("kra_pin", kra_pin)
                        data.put("role_id", "XSUP")

                        Constant.App.fetchApplicationData(
                            Constant.App.Type.SUBMIT_ROLE,
                            object : FetchEvents {
                                override fun doneFetching(
                                    newData: Boolean,
                                    appData: Constant.App.AppData
                                ) {
                                    disableForm(false)
                                    if (appData.isSuccessful) {
                                        Constant.App.showToast("Role added successfully")
                                        finish();
                                    } else {
                                        Constant.App.showError(this@AddRole, appData)
                                    }

                                }

                                override fun whileFetching(oldCache: JSONArray) {
                                }
                            }, this@AddRole, false, data, false
                        )
                    }
                    // Sends the sacco field's visible text under "sacco", together with the member
                    // number and kra_pin, with role_id "XTON".
                    Constant.App.Roles.TRUCK_OWNER -> {

                        val member_number: String =
                            findViewById<EditText>(R.id.page_4_input_1).text.toString()
                        val sacco: String =
                            findViewById<EditText>(R.id.page_4_input_0).text.toString()
                        val kra_pin: String =
                            findViewById<EditText>(R.id.page_4_input_2).text.toString()

                        if (sacco.isBlank() or member_number.isBlank() or member_number.isBlank() or kra_pin.isBlank()
                        ) {
                            Constant.App.showToast("Fill in all fields")
                            return;
                        }

                        val data: HashMap<String, String> = HashMap()
                        data.put("sacco_member_number", member_number)
                        data.put("sacco", sacco)
                        data.put("kra_pin", kra_pin)
                        data.put("role_id", "XTON")

                        Constant.App.fetchApplicationData(
                            Constant.App.Type.SUBMIT_ROLE,
                            object : FetchEvents {
                                override fun doneFetching(
                                    newData: Boolean,
                                    appData: Constant.App.AppData
                                ) {
                                    disableForm(false)
                                    if (appData.isSuccessful) {
                                        Constant.App.showToast("Role added successfully")
                                        finish();
                                    } else {
                                        Constant.App.showError(this@AddRole, appData)
                                    }

                                }

                                override fun whileFetching(oldCache: JSONArray) {
                                }
                            }, this@AddRole, false, JSONObject(data), false
                        )
                    }
                    // The five fields go out under generic keys input1 to input5: first name, last
                    // name, client name, kra_pin, then id number.
                    Constant.App.Roles.CORPORATE_CLIENT -> {

                        val first_name: String =
                            findViewById<EditText>(R.id.page_3_input_1).text.toString()
                        val last_name: String =
                            findViewById<EditText>(R.id.page_3_input_2).text.toString()
                        val client_name: String =
                            findViewById<EditText>(R.id.page_3_input_3).text.toString()
                        val kra_pin: String =
                            findViewById<EditText>(R.id.page_3_input_4).text.toString()
                        val id_number: String =
                            findViewById<EditText>(R.id.page_3_input_5).text.toString()

                        if (first_name.isBlank() or last_name.isBlank()
                            or client_name.isBlank() or kra_pin.isBlank() or id_number.isBlank()
                        ) {
                            Constant.App.showToast("Fill in all fields")
                            return;
                        }

                        val data: JSONObject = JSONObject()
                        data.put("input1", first_name)
                        data.put("input2", last_name)
                        data.put("input3", client_name)
                        data.put("input4", kra_pin)
                        data.put("input5", id_number)

                        // This check comes after the text checks, so a missing certificate is only
                        // reported once all five fields are filled. ::pictureFile.isInitialized
                        // tests the lateinit without throwing.
                        if(!::pictureFile.isInitialized){
                            Constant.App.showToast("Select select certificate of incorporation")
                            return
                        }
                        // The certificate is attached as a FileUpload under the name
                        // "certificate_file".
                        val files = ArrayList<FileUpload>()
                        files.add(FileUpload("certificate_file",pictureFile))
                        
                        // Unlike the other roles, this path goes through pushDataToServer.
                        // whileFetching starts Constant.App's loading indicator, and doneFetching
                        // ends it before re-enabling the form.
                        Constant.App.pushDataToServer(
                            this@AddRole,
                            "",
                            data,
                            files,
                            object : FetchEvents {
                                override fun doneFetching(
                                    newData: Boolean,
                                    appData: Constant.App.AppData
                                ) {
                                    Constant.App.endLoading()
                                    disableForm(false)
                                    if (appData.isSuccessful) {
                                        Constant.App.showToast("Role added successfully")
                                        finish();
                                    } else {
                                        Constant.App.showError(this@AddRole, appData)
                                    }
                                }

                                override fun whileFetching(oldCache: JSONArray) {
                                    Constant.App.showLoading("Please wait loading")
                                }
                            })
                    }

                }
                // Runs right after a request is started, for every role that passed validation. It
                // disables submit and assigns progress, which the callbacks' disableForm(false)
                // later dismisses.
                disableForm(true)

            }
        })
    }

    /**
     * Binds materials to the list using unit_product: each row's "name" goes into R.id.name, and
     * R.id.product is mapped as an image with defaultIcon null and evenIfNull true. Tapping a row
     * deletes it.
     */
    private fun display() {
        jallebexRecyclerView = Jallebex.setContext(this).load(materials)
            .setSingleLayout(R.layout.unit_product).dataMapTextView(R.id.name, "name")
            .dataMapImageView(R.id.product, defaultIcon = null, evenIfNull = true)
            .intoRecyclerView(findViewById<RecyclerView>(R.id.list))
            .getEvents(object : Event {
                override fun onBindItem(view: View, position: Int) {
                }

                // The result of removedObjectAt replaces materials and is reloaded into the list.
                // notifyItemRemoved then receives the tapped position, so the submit payload and
                // the list drop the same row.
                override fun onClick(view: View, adapterPosition: Int) {
                    materials = Constant.App.removedObjectAt(materials, adapterPosition)
                    jallebexRecyclerView.setNewLoad(materials).notifyItemRemoved(adapterPosition)
                }

                override fun onLongClick(view: View, adapterPosition: Int) {
                }
            })

        // Set after binding: a staggered grid of three columns that scrolls vertically.
        findViewById<RecyclerView>(R.id.list).layoutManager =
            StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)

    }


    /**
     * The parameter means "disable" and is negated at once, so the local of the same name means
     * "enabled". With true, submit is disabled, the label reads "Submitting...", a new Progress
     * dialog is marked persistable and shown, and the inline bar appears. With false, these steps
     * are reversed and the dialog is dismissed.
     */
    fun disableForm(boolean: Boolean) {
        val boolean: Boolean = !boolean;
        findViewById<CardView>(R.id.submit).isEnabled = boolean;

        if (boolean) {
            val button: TextView = findViewById<TextView>(R.id.btn_text);
            button.setText("Submit");
            progress.dismissDialog()
            findViewById<ProgressBar>(R.id.progress_bar).visibility = ProgressBar.GONE;
        } else if (!boolean) {
            val button: TextView = findViewById<TextView>(R.id.btn_text);
            button.setText("Submitting...")
            // Each disable creates a fresh Progress and replaces the reference, so only the newest
            // dialog is dismissed on re-enable.
            progress = Progress(this, "", "please wait load ...")
            progress.persistable(true)
            progress.showDialog()
            findViewById<ProgressBar>(R.id.progress_bar).visibility = ProgressBar.VISIBLE;
        }
    }

    /**
     * Builds a two-level popup from classData. Each service becomes a submenu in group 0, with its
     * index as item id. Each material of that service becomes an item in group 1, with its index
     * inside that service's array as id. Picking a material opens the supply dialog, whose update
     * button appends one row to materials.
     */
    private fun selectService(view: View) {

        val popup: PopupMenu = PopupMenu(this, view)
        val services =
            classData.getJSONObject("selection")
                .getJSONArray("services")

        // Group 0 holds the services, group 1 the materials of each service
        for (i in 0..services.length() - 1) {
            // 0..length()-1 is an empty range when length is 0, so an empty services array gives
            // an empty popup.
            val subMenu = popup.menu.addSubMenu(
                0,
                i,
                0,
                services.getJSONObject(i).getString("name")
            )
            // Materials are looked up by the service's "id" string. Each service id must therefore
            // be a key of selection.materials, or getJSONArray throws.
            val materials =
                classData.getJSONObject("selection")
                    .getJSONObject("materials").getJSONArray(
                        services.getJSONObject(i).getString("id")
                    )
            for (j in 0..materials.length() - 1) {
                // Material item ids restart at 0 for each service, so they repeat across submenus.
                // The group 1 branch resolves them against the selectedServiceId that the group 0
                // branch stored.
                subMenu.add(1, j, 0, materials.getJSONObject(j).getString("name"))
            }

        }
        popup?.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {

                // Branches on the group given when the items were added. Group 0 records the
                // service by its index, and group 1 records the material and opens the supply
                // dialog.
                when (item.groupId) {
                    0 -> {
                        // The service's title and id go to shared state on Constant.App. The
                        // material branch reads selectedServiceId back, so a service entry must
                        // have been handled first.
                        Constant.App.productSelected
                            .put("serviceName", item.title)

                        Constant.App.selectedBuyData
                            .put(
                                "selectedServiceId",
                                classData.getJSONObject("selection")
                                    .getJSONArray("services").getJSONObject(item.itemId)
                                    .getString("id")
                            )
                    }
                    1 -> {
                        Constant.App.productSelected
                            .put("materialName", item.title)
                        // The material id is found by the item's index inside the array for the
                        // stored service id. For example, the third material under service id "3"
                        // resolves to selection.materials["3"][2].id.
                        Constant.App.selectedBuyData
                            .put(
                                "selectedMaterialId",
                                classData.getJSONObject("selection").getJSONObject("materials")
                                    .getJSONArray(
                                        Constant.App.selectedBuyData.getString("selectedServiceId")
                                    )
                                    .getJSONObject(item.itemId).getString("id")
                            )
                        // The dialog comes from popup_supplies. The detail and class end icons
                        // call popClick with their own layout, and cancel only closes the dialog,
                        // leaving materials and the shared selection untouched.
                        val alert: Alert = Alert(this@AddRole)
                        val supplyView =
                            alert.setView(R.layout.popup_supplies)
                        supplyView.findViewById<TextInputLayout>(R.id.detail_drop)
                            .setEndIconOnClickListener {
                                popClick(
                                    supplyView.findViewById<TextInputLayout>(R.id.detail_drop),
                                    supplyView
                                )
                            }
                        supplyView.findViewById<TextInputLayout>(R.id.classes_drop)
                            .setEndIconOnClickListener {
                                popClick(
                                    supplyView.findViewById<TextInputLayout>(R.id.classes_drop),
                                    supplyView
                                )
                            }
                        supplyView.findViewById<CardView>(R.id.cancel_supply)
                            .setOnClickListener {
                                alert.dismissAlertDialogue()
                            }
                        // Copies the material name, the stored ids and the typed location into a
                        // new row and appends it. selectedBuyData is then reset to an empty
                        // object, and the list is told of an insert at the last index. With two
                        // rows already present, the new row lands at index 2.
                        supplyView.findViewById<CardView>(R.id.update_supply)
                            .setOnClickListener {
                                val data: JSONObject = JSONObject()
                                data.put(
                                    "name",
                                    Constant.App.productSelected.getString("materialName")
                                )
                                data.put(
                                    "material_item_id",
                                    Constant.App.selectedBuyData.getString("selectedMaterialId")
                                )
                                data.put(
                                    "material_detail_id",
                                    Constant.App.selectedBuyData.optString("selectedDetailId")
                                )
                                data.put(
                                    "material_class_id",
                                    Constant.App.selectedBuyData.optString("selectedClassesId")
                                )
                                data.put(
                                    "material_location",
                                    supplyView.findViewById<TextInputEditText>(R.id.location).text.toString()
                                )
                                materials?.put(data)
                                Constant.App.selectedBuyData = JSONObject()
                                jallebexRecyclerView.setNewLoad(materials?:JSONArray())
                                    .notifyItemInserted(materials!!.length() - 1)
                                alert.dismissAlertDialogue()
                            }
                        // The message_buy text names the material, except when the stored service
                        // id is "3", where it is overwritten to name the service.
                        supplyView.findViewById<TextView>(R.id.service_description)
                            .setText(
                                getString(
                                    R.string.message_buy,
                                    Constant.App.productSelected.getString("materialName")
                                )
                            )
                        if (Constant.App.selectedBuyData.getString("selectedServiceId") == "3") {
                            supplyView.findViewById<TextView>(R.id.service_description)
                                .setText(
                                    getString(
                                        R.string.message_buy,
                                        Constant.App.productSelected.getString("serviceName")
                                    )
                                )
                        }
                        // Both details and classes are keyed by the material id. Each list's size
                        // decides whether its dropdown is visible and what placeholder its field
                        // shows.
                        val details =
                            classData.getJSONObject("selection")
                                .getJSONObject("details")
                                .getJSONArray(
                                    Constant.App.selectedBuyData.getString("selectedMaterialId")
                                )
                        val classes =
                            classData.getJSONObject("selection")
                                .getJSONObject("classes")
                                .getJSONArray(
                                    Constant.App.selectedBuyData.getString("selectedMaterialId")
                                )
                        // When details exist, the placeholder is "Select truck type" for service
                        // id "3" and "Select details" otherwise. An empty list hides the dropdown
                        // and shows "Not applicable".
                        supplyView.findViewById<TextInputEditText>(R.id.detail)
                            .setText(
                                (if (details.length() > 0) {
                                    supplyView.findViewById<TextInputLayout>(R.id.detail_drop).visibility =
                                        LinearLayout.VISIBLE
                                    if (Constant.App.selectedBuyData
                                            .getString("selectedServiceId") == "3"
                                    ) {
                                        "Select truck type"
                                    } else {
                                        "Select details"
                                    }
                                } else {
                                    // Stores an empty id when there are no details, as the
                                    // update handler's optString reads when none was picked.
                                    Constant.App.selectedBuyData.put("selectedDetailId", "")
                                    supplyView.findViewById<TextInputLayout>(R.id.detail_drop).visibility =
                                        LinearLayout.GONE
                                    "Not applicable"
                                })
                            )
                        supplyView.findViewById<TextInputEditText>(R.id.classes)
                            .setText(
                                (if (classes.length() > 0) {
                                    supplyView.findViewById<TextInputLayout>(R.id.classes_drop).visibility =
                                        LinearLayout.VISIBLE
                                    "Select classes"
                                } else {
                                    // Same for classes: an empty selectedClassesId when the
                                    // list is empty.
                                    Constant.App.selectedBuyData.put("selectedClassesId", "")
                                    supplyView.findViewById<TextInputLayout>(R.id.classes_drop).visibility =
                                        LinearLayout.GONE
                                    "Not applicable"
                                })
                            )
                        // Made non-cancelable before being shown. The cancel and update cards both
                        // call dismissAlertDialogue to close it.
                        alert.setCancelable(false)
                        alert.showAlertDialogue()

                    }
                }
                // Returns true for every item, including groups other than 0 and 1, so each click
                // counts as handled.
                return true
            }
        })

        popup.show()
    }

    /**
     * Opens a choice list under one of the supply dialog's two dropdowns, found by comparing
     * view.id with holder's detail_drop and classes_drop. It lists selection.details or
     * selection.classes for the stored material id. A pick stores that entry's id as
     * selectedDetailId or selectedClassesId and shows its name in the matching field, and any
     * other view returns without a popup.
     */
    fun popClick(view: View, holder: View) {

        var popup: PopupMenu
        val popMenu: JSONArray
        val textInput: TextInputEditText
        popup = PopupMenu(this, view)
        when (view.id) {
            holder.findViewById<TextInputLayout>(R.id.detail_drop).id -> {
                // An empty stored material id stops here with a toast, before any list is read.
                if (Constant.App.selectedBuyData
                        .getString("selectedMaterialId") == ""
                ) {
                    Constant.App.showToast("Please select Material first")
                    return
                } else {
                    textInput = holder.findViewById<TextInputEditText>(R.id.detail)
                    popMenu =
                        classData.getJSONObject("selection")
                            .getJSONObject("details")
                            .getJSONArray(Constant.App.selectedBuyData.getString("selectedMaterialId"))
                    // Elvis binds tighter than >, so this reads (length ?: 0) > 0. The toast shows
                    // for an empty list, but the code goes on and opens an empty popup.
                    if (!(popMenu?.length() ?: 0 > 0)) {
                        Constant.App.showToast("Detail selection not applicable")
                    }

                }
            }

            holder.findViewById<TextInputLayout>(R.id.classes_drop).id -> {
                if (Constant.App.selectedBuyData
                        .getString("selectedMaterialId") == ""
                ) {
                    Constant.App.showToast("Please select Material first")
                    return
                } else {
                    textInput = holder.findViewById<TextInputEditText>(R.id.classes)
                    popMenu =
                        classData.getJSONObject("selection")
                            .getJSONObject("classes")
                            .getJSONArray(Constant.App.selectedBuyData.getString("selectedMaterialId"))
                    if (!(popMenu?.length() ?: 0 > 0)) {
                        Constant.App.showToast("Class selection not applicable")
                    }
                }
            }
            else -> {
                return
            }
        }


        // popMenu and textInput are assigned on every path that reaches here, since the other
        // paths return. Each item id is an index into popMenu.
        for (i in 0..popMenu!!.length() - 1) {
            popup?.menu?.add(0, i, 0, popMenu.getJSONObject(i).getString("name"))
        }

        // Tells the two fields apart by comparing textInput with holder's views, then writes the
        // picked entry's id under the matching key. For example, choosing the second class stores
        // popMenu[1].id as selectedClassesId and shows popMenu[1].name in the classes field.
        popup?.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                if (textInput == holder.findViewById<TextInputEditText>(R.id.detail)) {
                    Constant.App.selectedBuyData.put(
                        "selectedDetailId",
                        popMenu.getJSONObject(item!!.itemId).getString("id")
                    )
                } else if (textInput == holder.findViewById<TextInputEditText>(R.id.classes)) {
                    Constant.App.selectedBuyData.put(
                        "selectedClassesId",
                        popMenu.getJSONObject(item!!.itemId).getString("id")
                    )
                }
                textInput.setText((popMenu.getJSONObject(item!!.itemId).getString("name")))
                return true
            }
        })

        popup.show()


    }
    /**
     * Handles only the picker's request code with non-null data, whatever the result code is.
     * MEDIA_FILES is read with !!, so it must be present. Only files whose MIME type starts with
     * "image/" are kept, each overwriting pictureFile and the Glide preview, so the last image
     * wins and a PDF leaves pictureFile as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == FILE_REQUEST_CODE && data != null) {
            val mediaFiles: java.util.ArrayList<MediaFile> =
                data.getParcelableArrayListExtra<MediaFile>("MEDIA_FILES")!!

            for( mediaFile:MediaFile in mediaFiles){
                val format = mediaFile.mimeType
                if(format.startsWith("image/")){
                    pictureFile = File(mediaFile.path)
                    Glide.with(this).load(pictureFile).into(findViewById<AppCompatImageView>(R.id.file_preview));
                }
            }
        }
    }

}
