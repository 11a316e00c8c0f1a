/*
 * Read callback for search results. Rows go into the caller's holder, and a failed read shows the
 * message, or the exception text if there is none, as a toast and stores an empty array.
 */
package com.dralelix.ini

import com.dralelix.ini.Constant.App.showToast
import com.jallebex.twirrylibrary.database.finalizers.Read
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class SearchDbDataRead(private val jsonArrayBack: Ref.ObjectRef<JSONArray?>) :
    Read {
    override fun onComplete(e: Exception?, array: JSONArray) {
        when (e) {
            null -> jsonArrayBack.element = array
            else -> {
                showToast(e.message ?: e.toString())
                jsonArrayBack.element = JSONArray()
            }
        }
    }
}
