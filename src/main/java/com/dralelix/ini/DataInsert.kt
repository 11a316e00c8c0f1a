/*
 * Insert callback that ignores both the per-row and the total results, including any exception.
 */
package com.dralelix.ini

import com.jallebex.twirrylibrary.database.finalizers.Insert

class DataInsert : Insert {
    override fun onComplete(e: Exception?, insertedRows: Long) {}
    override fun onInsert(e: Exception?, insertedRow: Long) {}
}
