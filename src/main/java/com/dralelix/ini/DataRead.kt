/*
 * Read callback that stores the first returned row in the caller's holder. With no rows, the
 * holder keeps whatever it held before.
 */
package com.dralelix.ini

import com.jallebex.twirrylibrary.database.finalizers.Read
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class DataRead(private val data: Ref.ObjectRef<JSONObject?>) :
    Read {
    override fun onComplete(e: Exception?, array: JSONArray) {
        if (array.length() > 0) {
            data.element = array.getJSONObject(0)
        }
    }

}
