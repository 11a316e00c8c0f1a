/*
 * Insert callback that sets the shared flag to true after any row insert or completion, whether or
 * not an exception occurred.
 */
package com.dralelix.ini

import com.jallebex.twirrylibrary.database.finalizers.Insert
import kotlin.jvm.internal.Ref

class DataTypeInsert(private val type: Ref.BooleanRef) : Insert {
    override fun onComplete(e: Exception?, insertedRows: Long) {
        type.element = true
    }

    override fun onInsert(e: Exception?, insertedRow: Long) {
        type.element = true
    }

}
