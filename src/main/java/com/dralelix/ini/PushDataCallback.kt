/*
 * Ion callback that reports a push response to FetchEvents as done, with the success flag taken
 * from the parsed AppData.
 */
package com.dralelix.ini

import com.koushikdutta.async.future.FutureCallback
import com.dralelix.actions.FetchEvents
import com.dralelix.ini.Constant.App.AppData

class PushDataCallback(private val fetchEvents: FetchEvents) :
    FutureCallback<String?> {
    override fun onCompleted(e: Exception?, s: String?) {
        val appData = AppData(s)
        fetchEvents.doneFetching(appData.isSuccessful, appData)
    }

}
