/*
 * A RefreshEvent that does nothing when a refresh starts or ends and discards the returned data.
 */
package com.dralelix

import com.dralelix.actions.RefreshEvent
import org.json.JSONObject

class EmptyRefreshEvent : RefreshEvent {
    override fun startedRefreshing() {

    }

    override fun doneRefreshing(dataBack: JSONObject) {

    }
}
