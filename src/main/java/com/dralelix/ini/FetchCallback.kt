/*
 * Ion callback for a materials list request. On success it stamps each material with a service
 * type, caches the list, and optionally fetches each material's detail. For each material it calls
 * whileFetching, then either starts a detail request answered through FetchedItemProcess or, when
 * the fetch flag is off, reports doneFetching(false) at once. After that it reports the list
 * response itself.
 */
package com.dralelix.ini

import androidx.appcompat.app.AppCompatActivity
import com.koushikdutta.async.future.FutureCallback
import com.dralelix.actions.FetchEvents
import com.dralelix.ini.Constant.App.AppData
import com.dralelix.ini.Constant.App.Method
import com.dralelix.ini.Constant.App.Type
import com.dralelix.ini.Constant.App.cacheData
import com.dralelix.ini.Constant.App.connect
import com.dralelix.ini.Constant.App.getTable
import com.dralelix.ini.Constant.App.otherInfoId
import com.dralelix.ini.Constant.App.processInfo
import com.dralelix.ini.Constant.App.setLastRequestTime
import com.jallebex.twirrylibrary.database.finalizers.Insert
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class FetchCallback(
    private val fetchEvents: FetchEvents,
    private val fetch: Ref.BooleanRef,
    private val context: AppCompatActivity,
    private val code: Type
) :
    FutureCallback<String?> {
    override fun onCompleted(e: Exception?, s: String?) {
        val appData = AppData(s)
        if (appData.isSuccessful) {
            val data = appData.data
            val materials = data.getJSONArray("materials")
            for (i in 0 until materials.length()) {
                materials.getJSONObject(i)
                    .put("serviceType", data.getJSONArray("materialType").getJSONObject(0)
                        .getString("id"))
                // otherInfoId is a shared Constant.App field that is overwritten on each pass and
                // used right away in the detail URL, so afterwards it holds the last material's
                // id.
                otherInfoId = materials.getJSONObject(i).getString("id")
                fetchEvents.whileFetching(JSONArray())
                if (fetch.element)
                    processInfo(
                        connect(context, Method.GET, "materials/$otherInfoId"),
                        FetchedItemProcess(context, code, fetchEvents, s)
                    )
                else
                    fetchEvents.doneFetching(false, AppData())
            }
            // The whole stamped list is cached into the table for code, and that table's
            // last-request time is set only after the insert completes.
            cacheData(materials, context, code, false, Type.OTHER_PRODUCT_INFO)
                .intoTable(getTable(code))
                .execute(object : Insert {
                    override fun onComplete(e: Exception?, insertedRows: Long) {
                        setLastRequestTime(context, getTable(code))
                    }

                    override fun onInsert(e: Exception?, insertedRow: Long) {}

                })
        }

        // This runs for failures too, with isSuccessful false. So for n materials, listeners get n
        // whileFetching calls and n plus one doneFetching calls.
        fetchEvents.doneFetching(appData.isSuccessful, appData)
    }

}
