/*
 * Delete callback that, after the delete finishes, inserts the given role as a ROLE_CODE row in
 * GENERAL_TABLE, so the insert always follows the delete.
 */
package com.dralelix.ini

import android.content.Context
import com.dralelix.ini.Constant.App.GENERAL_TABLE
import com.dralelix.ini.Constant.App.ROLE_CODE
import com.dralelix.ini.Constant.App.dataStore
import com.jallebex.twirrylibrary.database.finalizers.Delete
import org.json.JSONObject

class RoleDelete(private val role: String, private val context: Context) :
    Delete {
    /**
     * This runs whatever e or deletedRows hold, so the insert happens even when nothing was
     * deleted or the delete failed.
     */
    override fun onComplete(e: Exception?, deletedRows: Long) {
        val params: MutableMap<String, String> = HashMap()
        params["value"] = role
        params["code"] = ROLE_CODE
        dataStore(context).insert(JSONObject(params))
            .intoTable(GENERAL_TABLE)
            .execute(RoleInsert())
    }


}
