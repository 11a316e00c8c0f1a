/*
 * FetchEvents that stores a driver's loadRequests, passed through limitTo(5, ...), as selling in
 * the shared oldData, and completes the outer refresh when the shared counters meet. whileFetching
 * adds one expected result, and doneFetching counts each result, successful or not.
 */
package com.dralelix.ini

import com.dralelix.actions.FetchEvents
import com.dralelix.actions.RefreshEvent
import com.dralelix.ini.Constant.App.AppData
import com.dralelix.ini.Constant.App.limitTo
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class DriverSellingFetchEvents(
    private val end: Ref.IntRef,
    private val fetched: Ref.IntRef,
    private val oldData: JSONObject,
    private val refreshEvent: RefreshEvent
) : FetchEvents {
    override fun whileFetching(oldCache: JSONArray) {
        end.element++
    }

    override fun doneFetching(newData: Boolean, appData: AppData) {
        fetched.element++

        if (newData) {
            val selling = appData.data.getJSONArray("loadRequests")
            oldData.put("selling", limitTo(5, selling))
        }

        if (fetched.element == end.element) {
            refreshEvent.doneRefreshing(oldData)
        }
    }
}
