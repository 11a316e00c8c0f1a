/*
 * FetchEvents that folds an individual user's orders into the shared oldData and fires the outer
 * RefreshEvent when the shared counters meet. The summary is built from the orders alone, with
 * empty lists in the other two slots.
 */
package com.dralelix.ini

import androidx.appcompat.app.AppCompatActivity
import com.dralelix.actions.FetchEvents
import com.dralelix.actions.RefreshEvent
import com.dralelix.ini.Constant.App.AppData
import com.dralelix.ini.Constant.App.getSummary
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class IndividualFetchEvents(
    private val end: Ref.IntRef,
    private val fetched: Ref.IntRef,
    private val oldData: JSONObject,
    private val context: AppCompatActivity,
    private val refreshEvent: RefreshEvent
) : FetchEvents {
    override fun whileFetching(oldCache: JSONArray) {
        end.element++
    }

    override fun doneFetching(newData: Boolean, appData: AppData) {
        fetched.element++
        if (newData) {
            val orders = appData.data.getJSONArray("orders")

            val summary =
                getSummary(context, orders, JSONArray(), JSONArray())
            oldData.put("summary", summary)
            oldData.put("orders", orders)
            // lastOrder is element 0 of orders. With no orders it becomes an empty object, so the
            // key is always present after new data.
            oldData.put("lastOrder", if (orders.length() > 0) orders.getJSONObject(0) else JSONObject())
        }

        // For example, two whileFetching calls set end to 2, and the refresh fires on the second
        // doneFetching, successful or not.
        if (fetched.element == end.element) {
            refreshEvent.doneRefreshing(oldData)
        }
    }

}
