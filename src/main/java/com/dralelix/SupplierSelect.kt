/*
 * Lets the user pick a supplier from a searchable list and hands the chosen row's JSONObject back
 * through Constant.App.communicator before closing. A single JSONArray field feeds the list: it
 * starts empty, search queries replace it with rows from the local store, and pull-to-refresh
 * replaces it with the suppliers array from the server. Each replacement is pushed into the same
 * JallebexRecyclerView with setNewLoad followed by notifyDataSetChanged.
 */
package com.dralelix

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dralelix.actions.FetchEvents
import com.dralelix.ini.Constant
import com.jallebex.twirrylibrary.Jallebex
import com.jallebex.twirrylibrary.recyclerview.doers.JallebexRecyclerView
import com.jallebex.twirrylibrary.recyclerview.finalizers.Event

import org.json.JSONArray
import org.json.JSONObject

class SupplierSelect : AppCompatActivity() {

    /**
     * Assigned in displayInfo; any use before that throws UninitializedPropertyAccessException.
     */
    lateinit var jallebexRecyclerView: JallebexRecyclerView

    /**
     * Starts empty, so the list shows nothing until a query or a refresh fills it; a later search
     * overwrites whatever a refresh loaded.
     */
    private var data = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supplier_select)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initialize()

    }

    private fun initialize()
    {

        // A user swipe turns the spinner on by itself; only doneFetching turns it off.
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener { fetchData() }

        findViewById<SearchView>(R.id.search_bar).setOnQueryTextListener(object : SearchView.OnQueryTextListener
        {
            override fun onQueryTextSubmit(query: String): Boolean
            {
                data = searchData(query)
                jallebexRecyclerView.setNewLoad(data = data).notifyDataSetChanged()
                // Returning true marks the query as handled, so SearchView takes no default action
                // of its own.
                return true
            }

            override fun onQueryTextChange(query: String): Boolean
            {
                // Filtering runs on every keystroke, so clearing the box reloads the whole stored
                // list.
                data = searchData(query)
                jallebexRecyclerView.setNewLoad(data = data).notifyDataSetChanged()
                return true
            }
        })

        // The query listeners read jallebexRecyclerView only when they fire, so it only needs to be
        // assigned here before any query event arrives.
        displayInfo()
    }

    private fun displayInfo()
    {
        jallebexRecyclerView = Jallebex.setContext(this)
                .load(data = data)
                .setSingleLayout(R.layout.unit_supplier, true)
                .dataMapTextView(R.id.name, "name")
                .dataMapTextView(R.id.location, "location")
                .intoRecyclerView(findViewById<RecyclerView>(R.id.supplier_list))
                .getEvents(object : Event
                {
                    override fun onLongClick(view: View, adapterPosition: Int)
                    {
                    }

                    override fun onClick(view: View, adapterPosition: Int)
                    {

                        // The cast expects the row's tag to hold its JSONObject; any other tag
                        // makes it throw.
                        val item = view.tag as JSONObject

                        // Hand the chosen supplier back to the caller and close
                        com.dralelix.ini.Constant.App.communicator.onDataCommunicated(item)

                        // Closing right after the hand-off returns the user to the caller with the
                        // supplier already delivered.
                        finish()

                    }

                    override fun onBindItem(view: View, position: Int)
                    {
                    }
                })


    }


    private fun fetchData()
    {
        // Stores the material chosen earlier in selectedBuyData as the shared serviceId before the
        // supplier request; getString throws if that key is absent.
        Constant.App.serviceId = Constant.App.selectedBuyData.getString("selectedMaterialId")

        Constant.App.fetchApplicationData(Constant.App.Type.SUPPLIERS,
                object : FetchEvents
                {
                    override fun whileFetching(oldCache: JSONArray)
                    {

                    }

                    override fun doneFetching(newData: Boolean, appData: Constant.App.AppData)
                    {
                        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false

                        // Only a response flagged as new replaces the list; otherwise the current
                        // rows stay and the server message is shown.
                        if(newData)
                        {
                            data = appData.data.getJSONArray("suppliers")
                            jallebexRecyclerView.setNewLoad(data = data).notifyDataSetChanged()
                        }
                        else Constant.App.showToast(appData.message)
                    }
                }, this)
    }

    // An empty query returns all stored suppliers
    private fun searchData(str: String): JSONArray
    {
        val data = if(str.isNotEmpty())
        {
            // A non-empty query such as "ac" is matched against the name field only.
            Constant.App.searchDbData(this, Constant.App.Type.SUPPLIERS, str, "name")
        }else Constant.App.searchDbData(this, Constant.App.Type.SUPPLIERS)

        return data
    }
}
