/*
 * A Read callback that appends every row read to the given supplies array.
 */
package com.dralelix

import com.jallebex.twirrylibrary.database.finalizers.Read
import org.json.JSONArray
import org.json.JSONObject

class PausedSuppliesRead(private val arrayOfSupplies: JSONArray) : Read {
    override fun onComplete(e: Exception?, rows: JSONArray) {

        for (index in 0..<rows.length()){

            // The flag is set on the row object before it is appended, so each appended entry has
            // online false.
            rows.getJSONObject(index).put("online", false)
            arrayOfSupplies.put(rows.getJSONObject(index));

        }

    }
}
