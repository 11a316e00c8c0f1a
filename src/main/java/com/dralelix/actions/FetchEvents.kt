/*
 * Callback pair through which Constant.App reports a request's cached rows and then its answer.
 */
package com.dralelix.actions

import com.dralelix.ini.Constant
import org.json.JSONArray

/**
 * Listener of one request: whileFetching runs at once with the rows cached for it, doneFetching
 * when the answer is in.
 */
interface FetchEvents {
    fun whileFetching(oldCache: JSONArray)
    fun doneFetching(newData: Boolean, appData: Constant.App.AppData)
}
