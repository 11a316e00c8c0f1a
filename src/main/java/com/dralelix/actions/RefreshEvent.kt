/*
 * Brackets a role reload: started before its fetches, done once they are back.
 */
package com.dralelix.actions

import org.json.JSONObject

/**
 * Listener of a role's data reload (the load*Data functions); dataBack is the refreshed class data.
 */
interface RefreshEvent {
    fun startedRefreshing()
    fun doneRefreshing(dataBack: JSONObject)
}
