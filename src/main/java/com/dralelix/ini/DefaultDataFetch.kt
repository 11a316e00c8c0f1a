/*
 * FetchEvents adapter that rebuilds the roles and profile part of the data after a fetch and hands
 * it to the RefreshEvent. It calls startedRefreshing when fetching begins. On completion it starts
 * from oldData's roles and profile and, if new data arrived, replaces both with values built from
 * the fetched user.
 */
package com.dralelix.ini

import androidx.appcompat.app.AppCompatActivity
import com.dralelix.R
import com.dralelix.actions.FetchEvents
import com.dralelix.actions.RefreshEvent
import com.dralelix.ini.Constant.App.AppData
import com.dralelix.ini.Constant.App.user
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DefaultDataFetch(private val refreshEvent: RefreshEvent, private val oldData: JSONObject, private val context: AppCompatActivity) :
    FetchEvents {
    override fun whileFetching(oldCache: JSONArray) {
        refreshEvent.startedRefreshing()
    }

    override fun doneFetching(newData: Boolean, appData: AppData) {
        val returnData = JSONObject()
        // oldData must already contain roles and profile, otherwise these calls throw before
        // doneRefreshing is reached.
        returnData.put("roles", oldData.getJSONArray("roles"))
        returnData.put("profile", oldData.getJSONObject("profile"))

        if (newData) {
            try {
                // This also overwrites the shared user in Constant.App. A JSON error partway
                // through, for example a missing email, is caught while roles and profile still
                // hold their old values.
                user = appData.data.getJSONObject("user")

                val details: MutableMap<String, String> = HashMap()
                // The full name is formatted from the R.string.full_name template with fname and
                // lname.
                val full_name = context.getString(
                    R.string.full_name,
                    user.getString("fname"), user.getString("lname")
                )
                details["full_name"] = full_name
                details["phone"] = user.getString("phone")
                details["email"] = user.getString("email")
                returnData.put("roles", user.getJSONArray("roles"))
                returnData.put("profile", JSONObject(details))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        refreshEvent.doneRefreshing(returnData)
    }
}
