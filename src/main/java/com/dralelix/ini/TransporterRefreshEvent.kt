/*
 * RefreshEvent that writes the refreshed roles and profile into the shared oldData and forwards it
 * once every counted refresh has finished.
 */
package com.dralelix.ini

import com.dralelix.actions.RefreshEvent
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class TransporterRefreshEvent(
    private val end: Ref.IntRef,
    private val fetched: Ref.IntRef,
    private val oldData: JSONObject,
    private val refreshEvent: RefreshEvent
) : RefreshEvent {
    override fun startedRefreshing() {
        end.element++
    }

    override fun doneRefreshing(dataBack: JSONObject) {
        fetched.element++
        oldData.remove("roles")
        oldData.put("roles", dataBack.getJSONArray("roles"))
        oldData.put("profile", dataBack.getJSONObject("profile"))

        // For example, if end is 2, the first call only raises fetched to 1, and the second call
        // forwards oldData.
        if (fetched.element == end.element) {
            refreshEvent.doneRefreshing(oldData)
        }
    }
}
