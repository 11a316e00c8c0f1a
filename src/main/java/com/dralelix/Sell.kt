/*
 * Collects a sell request for the material already chosen in the shared
 * Constant.App.selectedBuyData and sends it to the server. initialize loads the app data into
 * classData and reads the detail, class and unit option arrays for that material id, then popClick
 * and popUpMenu let the user pick from those arrays and write each picked id back into
 * selectedBuyData. The supplier is kept in supplierObject and is set either by the SupplierSelect
 * screen through a Communicator callback or as a "self" entry. submitData checks the required
 * fields, shows a preview dialog that cannot be dismissed, and on proceed posts a SUBMIT_SELL
 * request. When that request succeeds, the returned load is saved and put at the front of
 * classData's "selling" array, and the activity closes.
 */
package com.dralelix

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView

import com.dralelix.actions.FetchEvents
import com.dralelix.helper.Alert
import com.dralelix.helper.Communicator
import com.dralelix.ini.Constant

import org.json.JSONArray
import org.json.JSONObject

class Sell : AppCompatActivity() {

    /**
     * Empty until a supplier is chosen; the request reads optString("id"), so with no supplier
     * chosen supplier_id is sent as "".
     */
    var supplierObject = JSONObject()
    /**
     * Replaced in initialize by Constant.App.getAppData(this); the code expects a "selection"
     * object holding "details", "classes" and "units" objects keyed by material id, and a
     * "selling" array that is added to after a successful submit.
     */
    private var classData = JSONObject()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sell)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initialize()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow closes the activity; any other item goes to the superclass.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Public with a single View parameter so that layout onClick attributes can call it, and it
     * dispatches on view.id.
     */
    fun popClick(view: View) {

        val hasData: Boolean
        when (view.id) {

            R.id.detail_drop -> {
                // The option arrays are keyed by selectedMaterialId, so each dropdown first
                // rejects an empty id; getString throws if the key is absent altogether.
                if (Constant.App.selectedBuyData.getString("selectedMaterialId") == "") {
                    Constant.App.showToast("Please select Material first")
                    return
                }
                val optionsTextView = findViewById<TextView>(R.id.detail)
                val dataArray = classData.getJSONObject("selection").getJSONObject("details")
                    .getJSONArray(Constant.App.selectedBuyData.getString("selectedMaterialId"))
                // hasData only decides the toast; the popup is still opened, and it has no items
                // when the array is empty.
                hasData = (dataArray.length() > 0)
                if (!hasData) Constant.App.showToast("Detail selection not applicable")
                popUpMenu(view, optionsTextView, dataArray)
            }
            R.id.classes_drop -> {
                if (Constant.App.selectedBuyData.getString("selectedMaterialId") == "") {
                    Constant.App.showToast("Please select Material first")
                    return
                }
                val optionsTextView = findViewById<TextView>(R.id.classes)
                val dataArray = classData.getJSONObject("selection").getJSONObject("classes")
                    .getJSONArray(Constant.App.selectedBuyData.getString("selectedMaterialId"))
                hasData = (dataArray.length() > 0)
                if (!hasData) Constant.App.showToast("Class selection not applicable")
                popUpMenu(view, optionsTextView, dataArray)
            }
            R.id.unit_drop -> {
                if (Constant.App.selectedBuyData.getString("selectedMaterialId") == "") {
                    Constant.App.showToast("Please select Material first")
                    return
                }
                val optionsTextView = findViewById<TextView>(R.id.unit)
                val dataArray = classData.getJSONObject("selection").getJSONObject("units")
                    .getJSONArray(Constant.App.selectedBuyData.getString("selectedMaterialId"))
                hasData = (dataArray.length() > 0)
                if (!hasData) Constant.App.showToast("Unit selection not applicable")
                popUpMenu(view, optionsTextView, dataArray)
            }
            // The supplier search button starts the SupplierSelect flow and does not read any
            // option array.
            R.id.supplier_search -> loadSupplies()
        }
    }

    /**
     * Adds one menu item per array entry and uses the index i as the item id, so that the click
     * handler can get the entry back with dataArray.getJSONObject(item.itemId). For example, with
     * [{id:"7",name:"Bags"},{id:"9",name:"Tons"}], tapping "Tons" gives itemId 1 and stores "9".
     */
    private fun popUpMenu(view: View, optionsTextView: TextView, dataArray: JSONArray) {
        val popup = PopupMenu(this, view)
        for (i in 0 until dataArray.length()) {
            popup.menu.add(0, i, 0, "${dataArray.getJSONObject(i).getString("name")}")
        }
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // The target is found by comparing the passed TextView with the views looked up by
                // id, and that choice decides the key the id is stored under: selectedDetailId,
                // selectedClassesId or selectedUnitId.
                if (optionsTextView == findViewById<TextView>(R.id.detail))
                    Constant.App.selectedBuyData
                        .put("selectedDetailId", dataArray.getJSONObject(item.itemId).getString("id"))
                else if (optionsTextView == findViewById<TextView>(R.id.classes))
                    Constant.App.selectedBuyData
                        .put("selectedClassesId", dataArray.getJSONObject(item.itemId).getString("id"))
                else if (optionsTextView == findViewById<TextView>(R.id.unit)) {
                    // Picking a unit also rewrites the quantity hint, for example to "Enter Number
                    // of Tons".
                    val editText = findViewById<EditText>(R.id.unit_figure)
                    editText.hint = "Enter Number of ${dataArray.getJSONObject(item.itemId).getString("name")}"
                    Constant.App.selectedBuyData
                        .put("selectedUnitId", dataArray.getJSONObject(item.itemId).getString("id"))
                }
                // The label shows the chosen name for all three dropdowns; for detail and class,
                // submitData later copies this text into the preview.
                optionsTextView.text = dataArray.getJSONObject(item.itemId).getString("name")
                return true
            }
        })
        popup.show()

    }

    private fun initialize() {

        // Constant.App.initProgress receives this activity before anything else is set up.
        Constant.App.initProgress(this)
        findViewById<CardView>(R.id.submit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                submitData()
            }
        })

        // classData must be loaded before the selection arrays further down are read from it.
        classData = Constant.App.getAppData(this)

        // The header first uses materialName; for service "3" it is overwritten with serviceName
        // just below.
        findViewById<TextView>(R.id.service_description).text = getString(
            R.string.message_buy, Constant.App.productSelected.getString(
                "materialName"
            )
        )


        // For service "3" the description card is shown. For any other service the card is hidden,
        // and the drop-off and description keys in the shared object are set to empty strings, so
        // no values from an earlier entry remain in them.
        if (Constant.App.selectedBuyData.getString("selectedServiceId") == "3") {
            findViewById<TextView>(R.id.service_description).text = getString(
                R.string.message_buy, Constant.App.productSelected.getString(
                    "serviceName"
                )
            )

            findViewById<CardView>(R.id.description).visibility = VISIBLE
        } else {
            findViewById<CardView>(R.id.description).visibility = GONE
            Constant.App.selectedBuyData.put("clientDropOff", "")
            Constant.App.selectedBuyData.put("clientDropOffName", "")
            Constant.App.selectedBuyData.put("clientDropOffDescription", "")
            Constant.App.selectedBuyData.put("materialDescription", "")

        }
        findViewById<EditText>(R.id.description_text).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Copies the description into selectedBuyData after every edit; submitData writes the
            // field again from the EditText before building the preview.
            override fun afterTextChanged(s: Editable?) {
                Constant.App.selectedBuyData.put("materialDescription", s.toString())
            }
        })


        // The three arrays are read once for the selected material; getJSONArray throws if the
        // material id has no entry in any of the three objects.
        val detailDataArray = classData.getJSONObject("selection").getJSONObject("details")
            .getJSONArray(Constant.App.selectedBuyData.getString("selectedMaterialId"))
        val classDataArray = classData.getJSONObject("selection").getJSONObject("classes")
            .getJSONArray(Constant.App.selectedBuyData.getString("selectedMaterialId"))
        val unitDataArray = classData.getJSONObject("selection").getJSONObject("units")
            .getJSONArray(Constant.App.selectedBuyData.getString("selectedMaterialId"))


        // Each of these three blocks sets both the label and the card visibility. An array with
        // entries shows the card with a prompt, and detail shows "Select truck type" for service
        // "3". An empty array hides the card, stores "" as the id and shows "Not applicable".
        findViewById<TextView>(R.id.detail).text = if (detailDataArray.length() > 0) {
            findViewById<CardView>(R.id.detail_drop_).visibility = VISIBLE
            if (Constant.App.selectedBuyData.getString("selectedServiceId") == "3")
                "Select truck type"
            else
                "Select details"
        } else {
            Constant.App.selectedBuyData
                .put("selectedDetailId", "")
            findViewById<CardView>(R.id.detail_drop_).visibility = GONE
            "Not applicable"
        }
        findViewById<TextView>(R.id.classes).text = if (classDataArray.length() > 0) {
            findViewById<CardView>(R.id.classes_drop_).visibility = VISIBLE
            "Select classes"
        } else {
            Constant.App.selectedBuyData
                .put("selectedClassesId", "")
            findViewById<CardView>(R.id.classes_drop_).visibility = GONE
            "Not applicable"
        }
        // A single unit is chosen automatically: its id is stored, the dropdown arrow is hidden,
        // the hint is set and its name becomes the label. For example, [{id:"4",name:"Kg"}] gives
        // selectedUnitId "4", the label "Kg" and the hint "Enter Number of Kg". Two or more units
        // show the dropdown card with "Select units".
        findViewById<TextView>(R.id.unit).text = if (unitDataArray.length() > 0) {
            if (unitDataArray.length() == 1) {
                // With no dropdown, tapping the quantity field focuses it and shows the cursor.
                findViewById<EditText>(R.id.unit_figure)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            findViewById<EditText>(R.id.unit_figure).requestFocus()
                            findViewById<EditText>(R.id.unit_figure).isCursorVisible = true
                        }
                    })
                findViewById<AppCompatImageView>(R.id.unit_drop).visibility = GONE
                Constant.App.selectedBuyData
                    .put("selectedUnitId", unitDataArray.getJSONObject(0).getString("id"))
                findViewById<EditText>(R.id.unit_figure).hint = "Enter Number of ${unitDataArray.getJSONObject(0).getString("name")}"
                unitDataArray.getJSONObject(0).getString("name")

            } else {
                findViewById<CardView>(R.id.unit_drop_).visibility = VISIBLE
                "Select units"
            }
        } else {
            Constant.App.selectedBuyData
                .put("selectedUnitId", "")
            findViewById<CardView>(R.id.unit_drop_).visibility = GONE
            "Not applicable"
        }
    }

    /**
     * Handler for the supplier radio buttons: select_1 shows the supplier pane so a supplier can
     * be searched for, and select_2 sets the supplier to self and hides the pane.
     */
    fun supplier(view: View) {
        when {
            view == findViewById<RadioButton>(R.id.select_1) -> findViewById<CardView>(R.id.supplier_pane).visibility =
                VISIBLE
            view == findViewById<RadioButton>(R.id.select_2) -> supplierSelfCreation()

        }
    }

    /**
     * The Communicator is registered before SupplierSelect starts, so it is already in place when
     * that screen sends back a choice. The delivered JSONObject replaces supplierObject as a
     * whole, and its "name" is shown in the supplier field.
     */
    private fun loadSupplies() {
        Constant.App.setCommunicator(object : Communicator {
            override fun onDataCommunicated(jsonObject: JSONObject) {
                supplierObject = jsonObject
                val editText = findViewById<TextView>(R.id.supplier)
                editText.text = supplierObject.getString("name")
            }
        })
        startActivity(Intent(this, SupplierSelect::class.java))
    }

    /**
     * Writes into the existing object, so the name and id of any supplier picked earlier are
     * overwritten and other keys stay; the id "0" is what gets sent as supplier_id.
     */
    private fun supplierSelfCreation() {

        supplierObject.put("name", "self")
        supplierObject.put("id", "0")
        findViewById<CardView>(R.id.supplier_pane).visibility = GONE
    }

    private fun submitData() {

        // Only the service id, the material id and a non-blank quantity are checked here; Kotlin's
        // infix or evaluates all three operands.
        val ids = (Constant.App.selectedBuyData.getString("selectedServiceId") == "") or
                (Constant.App.selectedBuyData.getString("selectedMaterialId") == "") or
                findViewById<EditText>(R.id.unit_figure).text.toString().isBlank()
        if (ids) {
            Constant.App.showToast("Select all required field")
            return
        }
        // The form stays disabled while the preview is open; only the dialog's cancel button
        // enables it again, and a successful proceed closes the activity.
        disableForm(true)
        Constant.App.selectedBuyData
            .put("enteredUnitFigure", findViewById<EditText>(R.id.unit_figure).text.toString())
        Constant.App.selectedBuyData
            .put("materialDescription", findViewById<EditText>(R.id.description_text).text.toString())
        // The preview shows the product names from productSelected, the detail and class labels as
        // currently displayed, and the quantity just stored.
        var alert = Alert(this)
            val alertView = alert.setView(R.layout.preview_selling)

            alertView.findViewById<TextView>(R.id.material_type).text = Constant.App.productSelected.getString("serviceName")
        alertView.findViewById<TextView>(R.id.material_item).text = Constant.App.productSelected.getString("materialName")
        alertView.findViewById<TextView>(R.id.material_detail_info).text = findViewById<TextView>(R.id.detail).text
        alertView.findViewById<TextView>(R.id.material_class).text = findViewById<TextView>(R.id.classes).text
        alertView.findViewById<TextView>(R.id.material_quantity).text = Constant.App.selectedBuyData.getString("enteredUnitFigure")
        // The location row shows the live_location string resource, and the request below sends
        // the fixed value "0,0" as driver_location.
        alertView.findViewById<TextView>(R.id.location).text = getString(R.string.live_location)



        alertView.findViewById<CardView>(R.id.cancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(clickedView: View) {
                alert.dismissAlertDialogue()
                disableForm(false)
            }
        })
        alertView.findViewById<CardView>(R.id.proceed).setOnClickListener(object : View.OnClickListener{
            override fun onClick(clickedView: View) {

                // getString is used for the material id and the quantity, which are both present
                // once the checks pass; optString is used for the three optional ids, so a missing
                // key becomes "" instead of throwing.
                val submitObject = JSONObject()

                submitObject.put("material_item", Constant.App.selectedBuyData.getString("selectedMaterialId"))
                submitObject.put("material_detail", Constant.App.selectedBuyData.optString("selectedDetailId"))
                submitObject.put("material_class", Constant.App.selectedBuyData.optString("selectedClassesId"))
                submitObject.put("material_unit", Constant.App.selectedBuyData.optString("selectedUnitId"))
                submitObject.put("material_quantity", Constant.App.selectedBuyData.getString("enteredUnitFigure"))
                submitObject.put("driver_location", "0,0")
                submitObject.put("supplier_id", supplierObject.optString("id"))


                // whileFetching locks both dialog buttons and shows the progress bar with the
                // submitting text; doneFetching unlocks them and restores the proceed label before
                // it acts on the result.
                Constant.App.fetchApplicationData(Constant.App.Type.SUBMIT_SELL, object: FetchEvents{
                    override fun whileFetching(oldCache: JSONArray) {
                        alertView.findViewById<CardView>(R.id.cancel).isEnabled = false
                        alertView.findViewById<CardView>(R.id.proceed).isEnabled = false
                        alertView.findViewById<ProgressBar>(R.id.progress_bar).visibility =
                            VISIBLE
                        alertView.findViewById<TextView>(R.id.btn_text).text =
                            getString(R.string.submitting)
                    }

                    override fun doneFetching(newData: Boolean, appData: Constant.App.AppData) {
                        alertView.findViewById<CardView>(R.id.cancel).isEnabled = true
                        alertView.findViewById<CardView>(R.id.proceed).isEnabled = true
                        alertView.findViewById<ProgressBar>(R.id.progress_bar).visibility =
                            GONE
                        alertView.findViewById<TextView>(R.id.btn_text).text =
                            getString(R.string.proceed_to_sell)
                        if (newData) {

                            // The returned loadRequest is saved under SELLINGS and is also added
                            // to classData so that the locally cached list matches.
                            Constant.App.saveData(this@Sell, Constant.App.Type.SELLINGS, appData.data.getJSONObject("loadRequest"))
                            // The new load goes first, as the newest entry that the Dashboard
                            // reads at index 0, and the earlier ones follow.
                            val selling = JSONArray().put(appData.data.getJSONObject("loadRequest"))
                            // Each earlier entry is copied after the new one, so an existing [A,B]
                            // becomes [new,A,B]; getJSONArray throws if classData has no "selling"
                            // key.
                            for (i in 0 until classData.getJSONArray("selling").length()) selling.put(classData.getJSONArray("selling").get(i))
                            classData.put("selling", selling)
                            Constant.App.saveClassData(this@Sell, classData)

                            Constant.App.showToast("Load registered")
                            finish()
                        } else {
                            // On failure the error is shown and the dialog stays open with its
                            // buttons enabled, so the user can try again or cancel.
                            Constant.App.showError(this@Sell, appData)
                        }

                    }

                }, this@Sell, false, submitObject, false)
            }
        })

            // The dialog cannot be closed with back or by tapping outside it, so only cancel or a
            // successful proceed leaves it.
            alert.setCancelable(false)


        alert.showAlertDialogue()
    }

    /**
     * Enables or disables all input controls and the submit card together, showing the screen's
     * progress bar while they are disabled and hiding it when they are enabled.
     */
    private fun disableForm(disable: Boolean) {

        val enable = !disable
        findViewById<EditText>(R.id.description_text).isEnabled = enable
        findViewById<AppCompatImageView>(R.id.detail_drop).isEnabled = enable
        findViewById<AppCompatImageView>(R.id.classes_drop).isEnabled = enable
        findViewById<AppCompatImageView>(R.id.unit_drop).isEnabled = enable
        findViewById<EditText>(R.id.unit_figure).isEnabled = enable
        findViewById<CardView>(R.id.submit).isEnabled = enable
        if (enable) {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = GONE
        } else if (disable) {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = VISIBLE
        }
    }

}
