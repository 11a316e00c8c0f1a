/*
 * Lets the user choose an address for the currently selected service and hands it back to the
 * caller as a JSON string. A list cached under a per-service key is shown first and refreshed from
 * the server, either automatically when the cache is empty or on pull-to-refresh. The user can
 * also pick a new place with PlacePicker and name it in a popup. Both a list tap and a confirmed
 * new place end in done(), which sets RESULT_OK and finishes the activity.
 */
package com.dralelix

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.google.android.material.textfield.TextInputEditText
import com.dralelix.actions.FetchEvents
import com.dralelix.helper.Alert
import com.dralelix.helper.PlacePicker
import com.dralelix.ini.Constant
import com.jallebex.twirrylibrary.Jallebex
import com.jallebex.twirrylibrary.recyclerview.doers.JallebexRecyclerView
import com.jallebex.twirrylibrary.recyclerview.finalizers.Event

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_address_selection.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AddressSelection : AppCompatActivity() {

    private lateinit var jallebexRecyclerView: JallebexRecyclerView
    private val placePickerRequest = 222
    /**
     * The key is built when the activity instance is constructed, so the selected service id must
     * already be present in Constant.App.selectedBuyData before this activity is launched.
     */
    private val historyAddress = "history_address_" + Constant.App.selectedBuyData
        .getString("selectedServiceId")
    /**
     * Current list contents: first loaded from the cache in initialize(), then replaced with
     * Constant.App.getAddresses() after every fetch.
     */
    private var data = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_selection)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initialize()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        else return super.onOptionsItemSelected(item)
        return true
    }

    private fun initialize() {
        Constant.App.initProgress(this)

        // A missing or malformed cached value falls back to an empty array, which in turn triggers
        // the automatic fetch below.
        data = try {
            JSONArray(
                Constant.App.getData(
                    this,
                    historyAddress
                )
            )
        } catch (e: JSONException) {
            JSONArray()
        }
        display()

        refresh.setOnRefreshListener { fetchData() }
        // The automatic fetch only runs when nothing was cached; otherwise new data arrives only
        // through pull-to-refresh.
        if (data.length() < 1) fetchData()

        add_new.setOnClickListener {
            // The add button stays disabled and shows a loading state while the picker is open;
            // onResume() restores it when the user comes back.
            enableAdding(false)
            startActivityForResult(Intent(this, PlacePicker::class.java), placePickerRequest)
        }
    }

    private fun enableAdding(enable: Boolean) {
        add_new.isEnabled = enable
        loading_bar.visibility = when (enable) {
            true -> View.GONE
            false -> View.VISIBLE
        }
        add_location_plus.visibility = when (enable) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        location_text.text = when (enable) {
            true -> "Add new location"
            false -> "Loading..."
        }
    }

    private fun display() {
        // Rows show the "name" and "area" fields, and the search bar filters on both. A click or a
        // long click returns the row's JSON object unchanged.
        jallebexRecyclerView =
            Jallebex.setContext(this).load(data).setSingleLayout(R.layout.unit_address, true)
                .dataMapTextView(R.id.name, "name").dataMapTextView(R.id.area, "area")
                .intoRecyclerView(addresses_list)
                .addSearch(search_bar, "name|area", "#0000ff").getEvents(object : Event {
                    override fun onBindItem(view: View, position: Int) {
                        view.tag as JSONObject
                    }

                    override fun onClick(view: View, adapterPosition: Int) {
                        done(view.tag as JSONObject)
                    }

                    override fun onLongClick(view: View, adapterPosition: Int) {
                        done(view.tag as JSONObject)
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        // Runs on first display and again after returning from PlacePicker, so the add button is
        // always usable while the list is visible.
        enableAdding(true)
    }

    private fun fetchData() {
        // Service ids "1" and "2", and any unknown id, fetch ADDRESSES; only "3" fetches
        // ADDRESSES_TRANSPORT.
        Constant.App.fetchApplicationData(
            when (Constant.App.selectedBuyData.getString("selectedServiceId")) {
                "1" -> Constant.App.Type.ADDRESSES
                "2" -> Constant.App.Type.ADDRESSES
                "3" -> Constant.App.Type.ADDRESSES_TRANSPORT
                else -> Constant.App.Type.ADDRESSES
            },
            object : FetchEvents {
                override fun whileFetching(oldCache: JSONArray) {
                    refresh.isRefreshing = true
                }

                override fun doneFetching(newData: Boolean, appData: Constant.App.AppData) {
                    refresh.isRefreshing = false
                    // Fresh data is stored only when the fetch reports something new. Service "3"
                    // reads the "locations" array; every other id reads "sites".
                    if (newData) {
                        when (Constant.App.selectedBuyData.getString("selectedServiceId")) {
                            "1" -> Constant.App.setAddresses(appData.data.getJSONArray("sites"))
                            "2" -> Constant.App.setAddresses(appData.data.getJSONArray("sites"))
                            "3" -> Constant.App.setAddressesTransport(
                                appData.data.getJSONArray(
                                    "locations"
                                )
                            )
                            else -> Constant.App.setAddresses(
                                appData.data.getJSONArray(
                                    "sites"
                                )
                            )
                        }
                    }
                    // This runs whether or not new data arrived: the cache and the list are
                    // rewritten from Constant.App.getAddresses(), and then the adapter is
                    // reloaded.
                    Constant.App.saveData(
                        this@AddressSelection,
                        historyAddress,
                        Constant.App.getAddresses().toString()
                    )
                    data = Constant.App.getAddresses()
                    jallebexRecyclerView.setNewLoad(data).notifyDataSetChanged()
                }
            },
            this,
            true
        )
    }

    /**
     * These hold the last picked place between the picker result and the popup's confirm tap.
     */
    var coordinates = ""
    var name = ""
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (requestCode == placePickerRequest && resultCode == RESULT_OK) {
            data!!
            // The picker returns a JSON string extra named "map". For example, a latitude of "1.5"
            // and a longitude of "2.5" produce coordinates "1.5,2.5".
            val mapData = JSONObject(data.getStringExtra("map")!!)
            val latlng = mapData.getJSONObject("location")
            coordinates =
                "${latlng.getString("latitude")},${latlng.getString("longitude")}"
            name =  mapData.getString("name")
            val alert = Alert(this)
            val popup = alert.setView(R.layout.popup_add_location)
            popup.findViewById<CardView>(R.id.cancel_location).setOnClickListener {
                alert.dismissAlertDialogue()
            }
            popup.findViewById<CardView>(R.id.ok_location).setOnClickListener {
                // A new entry takes the coordinates as its id and the picked place name as its
                // area, plus the name and description the user typed.
                val done = HashMap<String, String>()
                done["id"] = coordinates
                done["area"] = name
                done["name"] = popup.findViewById<TextInputEditText>(R.id.site_name).text.toString()
                done["description"] = popup.findViewById<TextInputEditText>(R.id.site_description).text.toString()
                alert.dismissAlertDialogue()
                done(JSONObject(done))
            }
            alert.showAlertDialogue()
        }
    }

    /**
     * Sends the entry back as a string extra named "data" with RESULT_OK, then closes; the caller
     * must parse that string back into JSON.
     */
    private fun done(data: JSONObject) {
        val intent = Intent()
        intent.putExtra("data", data.toString())
        setResult(RESULT_OK, intent)
        finish()
    }
}
