/*
 * Shows the list of saccos and returns the tapped one to whoever set Constant.App.communicator.
 * initialize binds the list to data first. fetchData then shows the cached saccos while a SACCOS
 * request runs and swaps in the server's list when it succeeds. Pulling down re-runs the same
 * fetch, and a failed fetch keeps the current list and shows the message.
 */
package com.dralelix

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dralelix.actions.FetchEvents
import com.dralelix.ini.Constant
import com.jallebex.twirrylibrary.Jallebex
import com.jallebex.twirrylibrary.recyclerview.doers.JallebexRecyclerView
import com.jallebex.twirrylibrary.recyclerview.finalizers.Event

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists the saccos. Tapping one passes its JSON object ({id, name}) to the shared communicator and
 * closes the screen.
 */
class SaccoSelection : AppCompatActivity() {

    /**
     * Assigned in displayInfo, which initialize runs before fetchData, so the fetch callbacks
     * always find it set.
     */
    lateinit var jallebexRecyclerView: JallebexRecyclerView

    /**
     * The rows on screen; each fetch replaces the whole array rather than appending to it.
     */
    private var data = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sacco_selection)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initialize()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // The up arrow closes the screen and counts as handled; any other item goes to the
        // superclass.
        if (item.itemId == android.R.id.home) finish()
        else return super.onOptionsItemSelected(item)
        return true
    }

    private fun initialize()
    {
        Constant.App.initProgress(this)
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener { fetchData() }

        displayInfo()
        fetchData()
    }

    private fun displayInfo()
    {
        // Each row uses the unit_supplier layout and shows the row's "name" in R.id.name.
        jallebexRecyclerView = Jallebex.setContext(this)
                .load(data = data)
                .setSingleLayout(R.layout.unit_supplier, true)
                .dataMapTextView(R.id.name, "name")
                .intoRecyclerView(findViewById<RecyclerView>(R.id.sacco_list))
                .getEvents(object : Event
                {
                    // Long presses and binding need no handling here.
                    override fun onLongClick(view: View, adapterPosition: Int)
                    {
                    }

                    // communicator is lateinit, so a caller must set it before a row is tapped, or
                    // reading it throws UninitializedPropertyAccessException.
                    override fun onClick(view: View, adapterPosition: Int)
                    {
                        // The row tag holds the row's JSONObject.
                        val item = view.tag as JSONObject

                        // Hand the chosen sacco back to the caller and close
                        Constant.App.communicator.onDataCommunicated(item)
                        finish()
                    }

                    override fun onBindItem(view: View, position: Int)
                    {
                    }
                })
    }

    private fun fetchData()
    {
        // SACCOS has no params, so an empty object is posted to "saccos"; a good answer's "saccos"
        // rows are cached in the "saccos" table, which becomes oldCache on the next visit.
        Constant.App.fetchApplicationData(Constant.App.Type.SACCOS,
                object : FetchEvents
                {
                    override fun whileFetching(oldCache: JSONArray)
                    {
                        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
                        // The saccos cached from the last good fetch show until the answer comes.
                        if (oldCache.length() > 0)
                        {
                            data = oldCache
                            jallebexRecyclerView.setNewLoad(data = data).notifyDataSetChanged()
                        }
                    }

                    override fun doneFetching(newData: Boolean, appData: Constant.App.AppData)
                    {
                        // Cleared on success and failure alike, so the spinner always stops.
                        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false

                        // On failure the current list stays and only the message is shown.
                        if (newData)
                        {
                            // A successful answer must carry a "saccos" array; getJSONArray throws
                            // otherwise.
                            data = appData.data.getJSONArray("saccos")
                            jallebexRecyclerView.setNewLoad(data = data).notifyDataSetChanged()
                        }
                        else Constant.App.showToast(appData.message)
                    }
                }, this)
    }
}
