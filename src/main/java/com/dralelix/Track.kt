/*
 * Shows the user's orders, each with a nested list of its deliveries, and opens live tracking for
 * deliveries that have been accepted. Orders start as an empty JSONArray; pull-to-refresh posts an
 * empty JSON body to orders/deliveries and, on success, swaps the returned orders array into the
 * outer list. Each time an outer row is bound, a new inner list is built from that order's
 * deliveries array. Tapping an inner row passes the delivery, extended with order-level fields, to
 * DriverLocation.
 */
package com.dralelix

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dralelix.actions.FetchEvents
import com.dralelix.ini.Constant
import com.jallebex.twirrylibrary.Jallebex
import com.jallebex.twirrylibrary.JallebexBaseActivity
import com.jallebex.twirrylibrary.recyclerview.doers.JallebexRecyclerView
import com.jallebex.twirrylibrary.recyclerview.finalizers.Event

import org.json.JSONArray
import org.json.JSONObject

import pl.bclogic.pulsator4droid.library.PulsatorLayout

class Track : JallebexBaseActivity(true) {

    /**
     * Replaced only by a successful fetch; nothing in this class fills it before the first
     * refresh.
     */
    var orders = JSONArray()
    /**
     * Assigned in initialize, and fetch callbacks write into it, so it must be set before
     * fetchData can run.
     */
    lateinit var active: JallebexRecyclerView

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track)

        initialize()
    }

    private fun initialize()
    {

        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener { fetchData() }

        // The outer list binds date, material_type and material_item from each order object.
        active = Jallebex.setContext(this@Track)
                .load(orders)
                .setSingleLayout(R.layout.unit_track_delivery, true)
                .dataMapTextView(R.id.date, "date")
                .dataMapTextView(R.id.type, "material_type")
                .dataMapTextView(R.id.item, "material_item")
                .intoRecyclerView(findViewById<RecyclerView>(R.id.list))
                .getEvents(object : Event
                {
                    override fun onLongClick(view: View, adapterPosition: Int)
                    {
                        // A long-press starts the pulse animation inside that order's row.
                        view.findViewById<PulsatorLayout>(R.id.pulsator).start()
                    }

                    override fun onBindItem(view: View, position: Int)
                    {

                        // The cast expects the row's tag to hold the order's JSONObject.
                        val item = view.tag as JSONObject

                        // Nested list of the deliveries belonging to this order
                        Jallebex.setContext(this@Track).load(item.getJSONArray("deliveries"))
                                .setSingleLayout(R.layout.unit_driver_track)
                                .dataMapTextView(R.id.otp, "otp")
                                .dataMapTextView(R.id.load_id, "load_id")
                                .dataMapTextView(R.id.driver_name, "driver_name")
                                .dataMapTextView(R.id.load_status, "load_status", true)
                                .intoRecyclerView(view.findViewById(R.id.driverList))
                                .getEvents(object: Event
                                {
                                    override fun onClick(view: View, adapterPosition: Int)
                                    {

                                        // The cast expects the inner row's tag to hold the
                                        // delivery's JSONObject.
                                        val tagged = view.tag as JSONObject

                                        // Copies the order's site location into the delivery, so
                                        // DriverLocation receives everything in one object.
                                        tagged.put("site_location", item.getString("site_location"))
                                        // track_path joins the order and load ids with an
                                        // underscore, for example order_id 17 and load_id 3 give
                                        // 17_3.
                                        tagged.put("track_path", "${item.getString("order_id")}_${tagged.getString("load_id")}")

                                        // The match is exact and case-sensitive; any other status,
                                        // for example Pending, only produces a toast that names
                                        // it.
                                        if(tagged.getString("load_status") == "Accepted")
                                        {
                                            goTo(DriverLocation::class.java, data = tagged)
                                        }else Constant.App.showToast("${tagged.getString("load_status")} deliveries are not trackable")

                                    }

                                    override fun onLongClick(view: View, adapterPosition: Int)
                                    {

                                    }

                                    override fun onBindItem(view: View, position: Int)
                                    {

                                        // Rows whose status text reads complete switch to the
                                        // regular text colour.
                                        if(view.findViewById<TextView>(R.id.status).text == "complete")
                                        {
                                            view.findViewById<TextView>(R.id.status).setTextColor(ContextCompat.getColor(this@Track, R.color.textColor))
                                        }

                                        // Row numbers are 1-based: position 0 shows 1.
                                        view.findViewById<TextView>(R.id.position).text = (position + 1).toString()
                                        // Even positions use dim and odd ones white_fade, so the
                                        // first, third and fifth rows share one shade.
                                        view.findViewById<LinearLayout>(R.id.holder).setBackgroundColor(if(position % 2 == 0) ContextCompat.getColor(this@Track, R.color.dim) else ContextCompat.getColor(this@Track, R.color.white_fade))

                                    }
                                })

                        // The empty view shows only for an order with no deliveries, also in a
                        // recycled row.
                        view.findViewById<ConstraintLayout>(R.id.empty).visibility =
                                if(item.getJSONArray("deliveries").length() > 0) View.GONE else View.VISIBLE

                    }

                    override fun onClick(view: View, adapterPosition: Int)
                    {

                    }
                })

    }

    private fun fetchData()
    {

        Constant.App.pushDataToServer(this,"orders/deliveries", JSONObject(), object : FetchEvents
        {
            override fun whileFetching(oldCache: JSONArray)
            {
                // The spinner is turned on when the request starts, and doneFetching turns it off
                // in both outcomes.
                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
            }

            override fun doneFetching(newData: Boolean, appData: Constant.App.AppData)
            {
                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                // On failure the current orders stay on screen and the server message is toasted.
                if(newData)
                {
                    orders = appData.data.getJSONArray("orders")
                    active.setNewLoad(data = orders).notifyDataSetChanged()

                }else Constant.App.showToast(appData.message)
            }
        }, true)
    }
}
