/*
 * Shows a role-dependent list of records in a swipe-to-refresh RecyclerView and opens a details
 * dialog when a row is tapped. On start it reads the active role, renders the list that role uses,
 * then fetches data. The fetch callback first offers a cached array and later the fresh one; each
 * stage stores the array into the role's field and calls display() again. The three JSONArray
 * fields are the state shared between fetching and rendering, and activeRole must be assigned
 * before either of them reads it.
 */
package com.dralelix

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dralelix.actions.FetchEvents
import com.dralelix.helper.Alert
import com.dralelix.ini.Constant
import com.dralelix.ini.Constant.App.AppData
import com.dralelix.ini.Constant.App.Roles
import com.dralelix.ini.Constant.App.Type
import com.jallebex.twirrylibrary.Jallebex
import com.jallebex.twirrylibrary.JallebexBaseActivity
import com.jallebex.twirrylibrary.recyclerview.finalizers.Event

import org.json.JSONArray
import org.json.JSONObject

class Summary : JallebexBaseActivity(true) {
   /**
    * Assigned in initialize(); reading it earlier throws UninitializedPropertyAccessException.
    */
   lateinit var activeRole: Roles
   /**
    * These start empty, so the first display() in initialize() renders an empty list until cached
    * or fresh data arrives. Supplier data goes to supplies, driver data goes to deliveries, and
    * every other role uses orders.
    */
   var orders = JSONArray()
   var deliveries = JSONArray()
   var supplies = JSONArray()

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_summary)
      initialize()
   }

   private fun initialize() {
      val refresh = findViewById<SwipeRefreshLayout>(R.id.refresh)

      refresh.setOnRefreshListener { fetchData() }

      // This must come before display() and fetchData(), because both branch on the role.
      activeRole = Constant.App.activeRole(this)
      display()
      fetchData()
   }

   private fun fetchData() {
      // Only drivers request deliveries. Suppliers request the orders type too, but keep the
      // result in supplies.
      val type: Type = when (activeRole) {
         Roles.INDIVIDUAL_CLIENT -> Type.ORDERS
         Roles.DRIVER -> Type.DELIVERIES
         Roles.SUPPLIER -> Type.ORDERS
         Roles.TRUCK_OWNER -> Type.ORDERS
         Roles.CORPORATE_CLIENT -> Type.ORDERS
      }

      Constant.App.fetchApplicationData(type, object : FetchEvents {
         override fun whileFetching(oldCache: JSONArray) {
            val refresh = findViewById<SwipeRefreshLayout>(R.id.refresh)

            refresh.isRefreshing = true

            // Show cached data while the fresh copy loads
            if (oldCache.length() > 0) {
               // An empty cache leaves the current list untouched, so the rows already on screen
               // stay in place.
               when (activeRole) {
                  Roles.INDIVIDUAL_CLIENT -> orders = oldCache
                  Roles.DRIVER -> deliveries = oldCache
                  Roles.SUPPLIER -> supplies = oldCache
                  Roles.TRUCK_OWNER -> orders = oldCache
                  Roles.CORPORATE_CLIENT -> orders = oldCache
               }
            }

            display()
         }

         override fun doneFetching(newData: Boolean, appData: AppData) {
            val refresh = findViewById<SwipeRefreshLayout>(R.id.refresh)

            // The spinner stops whether or not new data came back.
            refresh.isRefreshing = false

            // When this is false, the lists keep their cached or previous contents and only the
            // message is shown.
            if (newData) {
               when (activeRole) {
                  // getJSONArray throws JSONException if the key is absent. Drivers read
                  // loadRequests; all other roles read orders.
                  Roles.INDIVIDUAL_CLIENT -> orders = appData.data.getJSONArray("orders")
                  Roles.DRIVER -> deliveries = appData.data.getJSONArray("loadRequests")
                  Roles.SUPPLIER -> supplies = appData.data.getJSONArray("orders")
                  Roles.TRUCK_OWNER -> orders  = appData.data.getJSONArray("orders")
                  Roles.CORPORATE_CLIENT -> orders = appData.data.getJSONArray("orders")
               }

               display()
            } else {
               Constant.App.showToast(appData.message)
            }
         }
      }, this, true, null, true)
   }

   private fun display() {
      // TRUCK_OWNER and CORPORATE_CLIENT fall to else and share orders with INDIVIDUAL_CLIENT.
      val list = when (activeRole) {
         Roles.INDIVIDUAL_CLIENT -> orders
         Roles.DRIVER -> deliveries
         Roles.SUPPLIER -> supplies
         else -> orders
      }

      // The adapter is rebuilt from the chosen array on every call, mapping the material_item and
      // date keys onto each row's text views.
      Jallebex.setContext(this@Summary).load(list)
         .setSingleLayout(R.layout.unit_order, true)
         .dataMapTextView(R.id.material_detail, "material_item")
         .dataMapTextView(R.id.date, "date")
         .intoRecyclerView(findViewById<RecyclerView>(R.id.all_orders), 15)
         .getEvents(object : Event {
            override fun onBindItem(view: View, adapterPosition: Int) {
               // The row's JSONObject is read back from the view tag; the cast throws if the tag
               // holds anything else.
               val `object` = view.tag as JSONObject

               // Numbering is one-based and colours alternate by index: index 0 shows 1 on dim,
               // index 1 shows 2 on white_fade, and so on.
               view.findViewById<TextView>(R.id.position).text = (adapterPosition + 1).toString()
               // Alternate row colours
               view.findViewById<LinearLayout>(R.id.transaction_holder).setBackgroundColor(
                  if (adapterPosition % 2 == 0)
                     ContextCompat.getColor(this@Summary, R.color.dim)
                  else
                     ContextCompat.getColor(this@Summary, R.color.white_fade)
               )

               // A missing quote is formatted as "0" instead of failing the bind.
               view.findViewById<TextView>(R.id.amount).text = Constant.App.asMoney(try {
                  `object`.getString("quote")
               } catch (e: Exception) {
                  "0"
               })
            }

            override fun onClick(view: View, adapterPosition: Int) {
               val `object` = view.tag as JSONObject

               Log.e("Object is=>", `object`.toString(2))

               // An object with no keys opens no dialog.
               if (`object`.length() > 0) {
                  with(Alert(this@Summary)) {
                     val viewer = setView(R.layout.order_info)
                     // The dialog is not cancelable, so only the done button closes it.
                     setCancelable(false)

                     // Unlike quote, these getString calls have no fallback, so any missing key
                     // throws JSONException before the dialog is shown.
                     viewer.findViewById<TextView>(R.id.date_info).text = `object`.getString("date")
                     viewer.findViewById<TextView>(R.id.material_type).text = `object`.getString("material_type")
                     viewer.findViewById<TextView>(R.id.material_item).text = `object`.getString("material_item")
                     viewer.findViewById<TextView>(R.id.material_detail_info).text = `object`.getString("material_detail")
                     viewer.findViewById<TextView>(R.id.material_class).text = `object`.getString("material_class")
                     viewer.findViewById<TextView>(R.id.material_quantity).text = `object`.getString("material_quantity")
                     viewer.findViewById<TextView>(R.id.quote).text = Constant.App.asMoney(try {
                        `object`.getString("quote")
                     } catch (e: Exception) {
                        "0"
                     })
                     // Individual clients carry order_status; every other role reads status.
                     viewer.findViewById<TextView>(R.id.order_status).text = `object`.getString( when(activeRole){
                        Roles.INDIVIDUAL_CLIENT -> "order_status"
                        else -> "status"
                     })

                     viewer.findViewById<Button>(R.id.done).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                           dismissAlertDialogue()
                        }
                     })

                     // The dialog appears only after every field is filled and the done listener
                     // is attached.
                     showAlertDialogue()
                  }
               }
            }

            override fun onLongClick(view: View, adapterPosition: Int) {
               view.tag as JSONObject
            }
      })
   }
}
