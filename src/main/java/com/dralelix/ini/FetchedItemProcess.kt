/*
 * Finish handler for one material detail request. On success it caches the materialItem object
 * into the OTHER_PRODUCT_INFO table and, once the insert completes, stamps the request time for
 * code's table. Either way it reports doneFetching with the detail's success flag, but with
 * AppData parsed from the original list response.
 */
package com.dralelix.ini

import androidx.appcompat.app.AppCompatActivity
import com.dralelix.actions.FetchEvents
import com.dralelix.helper.OnFinishProcess
import com.dralelix.ini.Constant.App.AppData
import com.dralelix.ini.Constant.App.Type
import com.dralelix.ini.Constant.App.cacheData
import com.dralelix.ini.Constant.App.getTable

class FetchedItemProcess(
    private val context: AppCompatActivity,
    private val code: Type,
    private val fetchEvents: FetchEvents,
    private val original: String?
) :
    OnFinishProcess {
    override fun result(appData: AppData) {
        if (appData.isSuccessful) {
            val jsonObject = appData.data.getJSONObject("materialItem")
            cacheData(jsonObject, context, code, false)
                .intoTable(getTable(Type.OTHER_PRODUCT_INFO))
                .execute(SetLastRequestTimeInsert(context, code))
        }
        fetchEvents.doneFetching(
            appData.isSuccessful,
            AppData(original)
        )
    }

}
