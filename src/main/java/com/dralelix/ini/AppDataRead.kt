/*
 * Read callback that parses the first row's value column as a JSON object and stores it in the
 * caller's holder.
 */
package com.dralelix.ini

import android.util.Log
import com.jallebex.twirrylibrary.database.finalizers.Read
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class AppDataRead(private val appData: Ref.ObjectRef<JSONObject?>) :
    Read {
    override fun onComplete(e: Exception?, array: JSONArray) {
        Log.e("Data", array.toString(2))
        // With no rows the holder gets an empty JSONObject rather than null, and a value that is
        // not JSON throws JSONException here.
        appData.element = if (array.length() > 0) {
            JSONObject(array.getJSONObject(0).getString("value"))
        } else {
            JSONObject()
        }
    }

}
