/*
 * Finish handler that forwards a result's success flag and data to FetchEvents, and does nothing
 * when none was given.
 */
package com.dralelix.ini

import com.dralelix.actions.FetchEvents
import com.dralelix.helper.OnFinishProcess
import com.dralelix.ini.Constant.App.AppData

class PushDataResult(private val fetchEvents: FetchEvents?) :
    OnFinishProcess {
    override fun result(appData: AppData) {
        fetchEvents?.doneFetching(appData.isSuccessful, appData)
    }

}
