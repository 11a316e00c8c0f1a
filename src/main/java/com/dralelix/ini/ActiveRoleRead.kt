/*
 * Read callback that turns the first stored row's value into a role through getRole and writes it
 * into the holder that the caller passed in.
 */
package com.dralelix.ini

import com.dralelix.ini.Constant.App.getRole
import com.jallebex.twirrylibrary.database.finalizers.Read
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class ActiveRoleRead(private val roles: Ref.ObjectRef<Constant.App.Roles?>) :
    Read {
    override fun onComplete(e: Exception?, array: JSONArray) {
        val role: String
        // When there are no rows, the fixed code "XIND" is looked up instead, and the exception
        // argument is never examined.
        role = if (array.length() > 0) {
            array.getJSONObject(0).getString("value")
        } else {
            "XIND"
        }
        roles.element = getRole(role)
    }
}
