/*
 * Read callback that saves the given JSON object under CLASS_DATA_CODE in GENERAL_TABLE, updating
 * or inserting depending on whether the preceding read returned rows.
 */
package com.dralelix.ini

import com.dralelix.ini.Constant.App.CLASS_DATA_CODE
import com.dralelix.ini.Constant.App.GENERAL_TABLE
import com.jallebex.twirrylibrary.database.collectors.DataStore
import com.jallebex.twirrylibrary.database.finalizers.Read
import org.json.JSONArray
import org.json.JSONObject

class ClassDataRead(private val store: DataStore, private val data: JSONObject) :
    Read {
    override fun onComplete(e: Exception?, array: JSONArray) {
        // Update the existing row if there is one, otherwise insert it
        if (array.length() > 0) {
            // Rows are matched by code only, so every row with CLASS_DATA_CODE gets the same
            // serialized value, and the result goes to the no-op ClassDataUpdate.
            store.update()
                .set("value", data.toString()).where("code", CLASS_DATA_CODE).inTable(GENERAL_TABLE)
                .execute(ClassDataUpdate())
        } else {
            // The new row carries both value and code, so the code filter used by the update
            // branch finds it next time.
            val params: MutableMap<String, String> = HashMap()
            params["value"] = data.toString()
            params["code"] = CLASS_DATA_CODE
            store.insert(JSONObject(params)).intoTable(GENERAL_TABLE)
                .execute(ClassDataInsert())
        }
    }

}
