package com.dralelix

import com.jallebex.twirrylibrary.database.finalizers.Insert

/**
 * No-op Insert callback: exceptions and row ids or counts are discarded.
 */
class EmptyInsert : Insert{
    override fun onInsert(exported: Exception?, insertedRowID: Long) {

    }

    override fun onComplete(exported: Exception?, rows: Long) {

    }

}
