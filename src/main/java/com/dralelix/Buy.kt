/*
 * Builds a client's order request for the service and material already chosen, keeping every
 * choice in the shared Constant.App.selectedBuyData. Creation blanks that object's order keys,
 * reads the material's details, classes and units from the stored class data, and sets each picker
 * as a popup menu, a disabled "Not applicable" field, an auto-filled value or a hidden layout.
 * Addresses return from AddressSelection through onActivityResult into setAddress. submitData
 * checks the required keys, copies the typed fields in, locks the form and sends the object as the
 * ESTIMATE request. selectedServiceId and selectedMaterialId must already be present, as getString
 * throws for a missing key.
 */
package com.dralelix

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dralelix.ini.Constant

import org.json.JSONArray
import org.json.JSONObject

/**
 * The client's order form over the selected service and material. Submitting asks the server for
 * an estimate (SubmitDataEvents); Proceed there checks the password and places the order.
 */
class Buy : AppCompatActivity() {

    /**
     * The stored class data from getAppData, of which only the selection block is read. With
     * nothing stored, getAppData returns an empty object and the reads in initialize throw.
     */
    private var classData = JSONObject()
    /**
     * These three hold the chosen material's details, classes and units. Each entry needs "id" and
     * "name". An empty array marks that choice as not applicable, and submitData and disableForm
     * both test that length.
     */
    private var detailDataArray = JSONArray()
    private var classDataArray = JSONArray()
    private var unitDataArray = JSONArray()
    /**
     * Request codes that tell onActivityResult which address pane opened AddressSelection; the two
     * must differ or a pick would land in the wrong pane.
     */
    private val addressOneRequest = 301
    private val addressTwoRequest = 302

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initialize()
    }

    /**
     * The toolbar's up arrow simply closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs once from onCreate. initProgress comes first so the loading HUD is bound to this
     * screen, and classData is loaded before the three lists are read from it.
     */
    private fun initialize() {

        Constant.App.initProgress(this)
        classData = Constant.App.getAppData(this)

        // productSelected must hold "materialName"; for transport this heading is overwritten with
        // the service name just below.
        findViewById<TextView>(R.id.service_description).text = getString(
            R.string.message_buy, Constant.App.productSelected.getString("materialName")
        )

        // Choices left from an earlier visit are blanked, so only what is picked here is sent.
        Constant.App.selectedBuyData.put("selectedDetailId", "")
        Constant.App.selectedBuyData.put("selectedClassesId", "")
        Constant.App.selectedBuyData.put("selectedUnitId", "")
        Constant.App.selectedBuyData.put("enteredUnitFigure", "")
        Constant.App.selectedBuyData.put("materialDescription", "")
        Constant.App.selectedBuyData.put("clientLocation", "")
        Constant.App.selectedBuyData.put("clientLocationName", "")
        Constant.App.selectedBuyData.put("clientLocationArea", "")
        Constant.App.selectedBuyData.put("clientLocationDescription", "")
        Constant.App.selectedBuyData.put("clientDropOff", "")
        Constant.App.selectedBuyData.put("clientDropOffName", "")
        Constant.App.selectedBuyData.put("clientDropOffArea", "")
        Constant.App.selectedBuyData.put("clientDropOffDescription", "")

        // Service "3" is transport: a pick-up (address 1) and a drop-off (address 2). Any other
        // service has only the delivery site (address 2).
        if (isTransport()) {
            findViewById<TextView>(R.id.service_description).text = getString(
                R.string.message_buy, Constant.App.productSelected.getString("serviceName")
            )
            // The pick-up pane exists only for transport; setAddress replaces both labels once an
            // address is picked.
            findViewById<LinearLayout>(R.id.address_1_pane).visibility = VISIBLE
            findViewById<TextView>(R.id.selected_address_1).text = "Select pick-up location"
            findViewById<TextView>(R.id.address_2_selection).text = "Select drop-off location"
        } else {
            findViewById<LinearLayout>(R.id.address_1_pane).visibility = GONE
            findViewById<TextView>(R.id.address_2_selection).text = "Select delivery location"
        }

        // Each of details, classes and units must hold an array keyed by the selected material id.
        val materialId = Constant.App.selectedBuyData.getString("selectedMaterialId")
        // getJSONArray throws when the material has no entry; setSelection gives every cached
        // material an entry in all three, empty when nothing else is known.
        detailDataArray = classData.getJSONObject("selection").getJSONObject("details")
            .getJSONArray(materialId)
        classDataArray = classData.getJSONObject("selection").getJSONObject("classes")
            .getJSONArray(materialId)
        unitDataArray = classData.getJSONObject("selection").getJSONObject("units")
            .getJSONArray(materialId)

        // With no details the field is disabled and filled with "Not applicable", so it can't be
        // tapped; disableForm repeats the same length test when the form is re-enabled.
        if (detailDataArray.length() > 0) {
            findViewById<TextInputLayout>(R.id.detail_selection_layout).hint =
                if (isTransport()) "Select truck type" else "Select details"
        } else {
            findViewById<TextInputEditText>(R.id.detail_selection).setText("Not applicable")
            findViewById<TextInputEditText>(R.id.detail_selection).isEnabled = false
        }
        if (classDataArray.length() > 0) {
            findViewById<TextInputLayout>(R.id.class_selection_layout).hint = "Select classes"
        } else {
            findViewById<TextInputEditText>(R.id.class_selection).setText("Not applicable")
            findViewById<TextInputEditText>(R.id.class_selection).isEnabled = false
        }
        when {
            // With exactly one unit, it is auto-selected.
            unitDataArray.length() == 1 -> {
                // Auto-selecting lets submitData's unit check pass without a tap. For example,
                // units [{"id":"7","name":"Tonnes"}] store "7" and set the figure hint to "Enter
                // Number of Tonnes".
                Constant.App.selectedBuyData
                    .put("selectedUnitId", unitDataArray.getJSONObject(0).getString("id"))
                findViewById<TextInputEditText>(R.id.unit_selection)
                    .setText(unitDataArray.getJSONObject(0).getString("name"))
                findViewById<TextInputLayout>(R.id.unit_figure_layout).hint =
                    "Enter Number of ${unitDataArray.getJSONObject(0).getString("name")}"
            }
            // Several units need a pick from the menu; with none, the unit picker is hidden and
            // submitData skips the unit check because the list length is 0.
            unitDataArray.length() > 1 ->
                findViewById<TextInputLayout>(R.id.unit_selection_layout).hint = "Select units"
            else -> findViewById<TextInputLayout>(R.id.unit_selection_layout).visibility = GONE
        }

        // All three pickers share popClick, which chooses the list by the tapped view's id.
        findViewById<TextInputEditText>(R.id.detail_selection).setOnClickListener { popClick(it) }
        findViewById<TextInputEditText>(R.id.class_selection).setOnClickListener { popClick(it) }
        findViewById<TextInputEditText>(R.id.unit_selection).setOnClickListener { popClick(it) }
        // Both address panes open the same AddressSelection screen; only the request code says
        // which pane the answer belongs to.
        findViewById<TextView>(R.id.selected_address_1).setOnClickListener {
            startActivityForResult(Intent(this, AddressSelection::class.java), addressOneRequest)
        }
        findViewById<TextView>(R.id.address_2_selection).setOnClickListener {
            startActivityForResult(Intent(this, AddressSelection::class.java), addressTwoRequest)
        }
        findViewById<TextInputEditText>(R.id.description_text)
            .addTextChangedListener(MaterialDescriptionWatcher())
        findViewById<MaterialButton>(R.id.submit).setOnClickListener { submitData() }
    }

    /**
     * Read afresh on each call, so it follows selectedServiceId even after the form is built;
     * getString throws if the key is absent.
     */
    private fun isTransport(): Boolean {
        return Constant.App.selectedBuyData.getString("selectedServiceId") == "3"
    }

    /**
     * Refuses to open a menu until a material id is set, and returns quietly for any view other
     * than the three pickers.
     */
    fun popClick(view: View) {
        val materialId = Constant.App.selectedBuyData.getString("selectedMaterialId")
        if (materialId == "") {
            Constant.App.showToast("Please select Material first")
            return
        }
        val dataArray = when (view.id) {
            R.id.detail_selection -> detailDataArray
            R.id.class_selection -> classDataArray
            R.id.unit_selection -> unitDataArray
            else -> return
        }
        if (dataArray.length() <= 0) Constant.App.showToast("Selection not applicable")
        popUpMenu(view as TextView, dataArray)
    }

    /**
     * Adds one item per entry, in array order. A pick stores the entry's id under the picker's key
     * in selectedBuyData and shows its name in the tapped field.
     */
    private fun popUpMenu(optionsTextView: TextView, dataArray: JSONArray) {
        val popup = PopupMenu(this, optionsTextView)
        for (i in 0 until dataArray.length()) {
            // The menu item id is the array index, so the click maps straight back to its entry.
            popup.menu.add(0, i, 0, dataArray.getJSONObject(i).getString("name"))
        }
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                val picked = dataArray.getJSONObject(item.itemId)
                when (optionsTextView.id) {
                    R.id.detail_selection -> Constant.App.selectedBuyData
                        .put("selectedDetailId", picked.getString("id"))
                    R.id.class_selection -> Constant.App.selectedBuyData
                        .put("selectedClassesId", picked.getString("id"))
                    // A unit pick also renames the figure hint, e.g. "Enter Number of Bags" after
                    // choosing a unit named "Bags".
                    R.id.unit_selection -> {
                        Constant.App.selectedBuyData
                            .put("selectedUnitId", picked.getString("id"))
                        findViewById<TextInputLayout>(R.id.unit_figure_layout).hint =
                            "Enter Number of ${picked.getString("name")}"
                    }
                }
                optionsTextView.text = picked.getString("name")
                return true
            }
        })
        popup.show()
    }

    /**
     * A cancelled picker (anything but RESULT_OK) or an empty result is ignored, so the earlier
     * address stays selected.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || data == null) return
        // AddressSelection answers the tapped or newly added address as JSON in "data".
        val address = JSONObject(data.getStringExtra("data")!!)
        when (requestCode) {
            addressOneRequest -> setAddress(R.id.selected_address_1, "clientLocation", address)
            // For transport the second address is the drop-off; otherwise it is the site itself.
            addressTwoRequest -> setAddress(
                R.id.address_2_selection,
                if (isTransport()) "clientDropOff" else "clientLocation",
                address
            )
        }
    }

    /**
     * The label joins the non-blank parts of name and area: name "Gate B" with area "" shows "Gate
     * B", and both set shows "Gate B, North". The four keys written (key, then key plus Name, Area
     * and Description) are the ones initialize blanks, and optString turns missing fields into "".
     */
    private fun setAddress(viewId: Int, key: String, address: JSONObject) {
        val name = address.optString("name")
        val area = address.optString("area")
        findViewById<TextView>(viewId).text =
            listOf(name, area).filter { it.isNotBlank() }.joinToString(", ")
        // The id is the server's site id, or "lat,lng" for an address added on the map.
        Constant.App.selectedBuyData.put(key, address.optString("id"))
        Constant.App.selectedBuyData.put(key + "Name", name)
        Constant.App.selectedBuyData.put(key + "Area", area)
        Constant.App.selectedBuyData.put(key + "Description", address.optString("description"))
    }

    /**
     * Checks the required fields, then asks the server for the estimate. SubmitDataEvents shows it,
     * and its Reload calls this again.
     */
    fun submitData() {
        // selected is the shared object itself, not a copy, so the puts below change what ESTIMATE
        // sends.
        val selected = Constant.App.selectedBuyData
        // True when any required value is empty. A list with no entries is never required, the
        // unit figure is only checked for non-blank text, and the drop-off is required only for
        // transport. The or and and operators evaluate every operand, so every getString runs even
        // after an earlier test has already failed.
        val missing = (selected.getString("selectedServiceId") == "") or
                (selected.getString("selectedMaterialId") == "") or
                ((detailDataArray.length() > 0) and (selected.getString("selectedDetailId") == "")) or
                ((classDataArray.length() > 0) and (selected.getString("selectedClassesId") == "")) or
                ((unitDataArray.length() > 0) and (selected.getString("selectedUnitId") == "")) or
                findViewById<TextInputEditText>(R.id.unit_figure).text.toString().isBlank() or
                (selected.getString("clientLocation") == "") or
                (isTransport() and (selected.getString("clientDropOff") == ""))
        if (missing) {
            Constant.App.showToast("Select all required field")
            return
        }
        // The form stays disabled while the estimate dialog is open; Cancel re-enables it.
        disableForm(true)
        // The typed figure and description are copied in only after validation, immediately before
        // the request.
        selected.put("enteredUnitFigure", findViewById<TextInputEditText>(R.id.unit_figure).text.toString())
        selected.put("materialDescription", findViewById<TextInputEditText>(R.id.description_text).text.toString())
        // The fifth positional argument is params, so selectedBuyData is the request body;
        // SubmitDataEvents receives this activity.
        Constant.App.fetchApplicationData(
            Constant.App.Type.ESTIMATE,
            SubmitDataEvents(this),
            this,
            true,
            Constant.App.selectedBuyData
        )
    }

    /**
     * Editing controls and the submit button follow one flag. The progress bar is visible exactly
     * while the form is disabled.
     */
    fun disableForm(disable: Boolean) {
        // The detail and class pickers also require a non-empty list, so a "Not applicable" field
        // stays disabled when the form is re-enabled; the other controls follow the flag alone.
        val enable = !disable
        findViewById<TextInputEditText>(R.id.detail_selection).isEnabled =
            enable and (detailDataArray.length() > 0)
        findViewById<TextInputEditText>(R.id.class_selection).isEnabled =
            enable and (classDataArray.length() > 0)
        findViewById<TextInputEditText>(R.id.unit_selection).isEnabled = enable
        findViewById<TextInputEditText>(R.id.unit_figure).isEnabled = enable
        findViewById<TextInputEditText>(R.id.description_text).isEnabled = enable
        findViewById<TextView>(R.id.selected_address_1).isEnabled = enable
        findViewById<TextView>(R.id.address_2_selection).isEnabled = enable
        findViewById<MaterialButton>(R.id.submit).isEnabled = enable
        findViewById<ProgressBar>(R.id.progress_bar).visibility = if (enable) GONE else VISIBLE
    }

    /**
     * Forgets this order once it is placed; the service and material keys stay present but empty.
     */
    fun clearSelection() {
        // A new object replaces the old one, so a reference taken earlier, such as selected in
        // submitData, still holds the old values. Only the two keys remain, and the next
        // initialize reads them as "".
        Constant.App.selectedBuyData =
            JSONObject().put("selectedServiceId", "").put("selectedMaterialId", "")
        Constant.App.productSelected.put("serviceName", "").put("materialName", "")
    }
}
