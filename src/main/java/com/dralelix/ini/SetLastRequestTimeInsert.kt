/*
 * Insert callback that records the last request time for code's table once a cache insert
 * completes. FetchedItemProcess uses it after caching a detail item.
 */
package com.dralelix.ini

import androidx.appcompat.app.AppCompatActivity
import com.dralelix.ini.Constant.App.Type
import com.dralelix.ini.Constant.App.getTable
import com.dralelix.ini.Constant.App.setLastRequestTime
import com.jallebex.twirrylibrary.database.finalizers.Insert

internal class SetLastRequestTimeInsert(
    private val context: AppCompatActivity,
    private val code: Type
) :
    Insert {
    override fun onComplete(e: Exception?, insertedRows: Long) {
        // This runs whatever e holds, and the per-row onInsert below does nothing.
        setLastRequestTime(context, getTable(code))
    }

    override fun onInsert(e: Exception?, insertedRow: Long) {}

}
