/*
 * Read callback that puts the rows in the caller's holder. On failure it shows the error as a
 * toast and stores an empty array instead.
 */
package com.dralelix.ini

import com.dralelix.ini.Constant.App.showToast
import com.jallebex.twirrylibrary.database.finalizers.Read
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class DbDataRead(private val jsonArrayBack: Ref.ObjectRef<JSONArray?>) :
    Read {
    override fun onComplete(e: Exception?, array: JSONArray) {
        when (e) {
            null -> jsonArrayBack.element = array
            else -> {
                // The exception's toString is used when its message is null.
                showToast(e.message ?: e.toString())
                jsonArrayBack.element = JSONArray()
            }
        }
    }
}
