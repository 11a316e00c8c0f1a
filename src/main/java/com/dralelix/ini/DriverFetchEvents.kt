/*
 * FetchEvents that merges a driver's loadRequests into the shared oldData and fires the outer
 * RefreshEvent once all counted fetches are done. The end and fetched IntRefs are shared with
 * sibling handlers: whileFetching raises the expected count, and doneFetching raises the completed
 * count.
 */
package com.dralelix.ini

import androidx.appcompat.app.AppCompatActivity
import com.dralelix.actions.FetchEvents
import com.dralelix.actions.RefreshEvent
import com.dralelix.ini.Constant.App.AppData
import com.dralelix.ini.Constant.App.getSummary
import com.dralelix.ini.Constant.App.limitTo
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class DriverFetchEvents(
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
            val deliveries = appData.data.getJSONArray("loadRequests")
            val orders = JSONArray()

            // The summary is built from the deliveries, with an empty orders list and an empty
            // third list, and the deliveries stored in oldData pass through limitTo(5, ...).
            val summary =
                getSummary(context, orders, deliveries, JSONArray())
            oldData.put("summary", summary)
            oldData.put("deliveries", limitTo(5, deliveries))
        }

        // This fires only when the counts match. For example, two whileFetching calls set end to
        // 2, and the refresh fires on the second doneFetching, successful or not.
        if (fetched.element == end.element) {
            refreshEvent.doneRefreshing(oldData)
        }
    }
}
