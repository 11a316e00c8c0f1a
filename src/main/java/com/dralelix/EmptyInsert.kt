/*
 * An Insert callback that ignores each inserted row and completion, along with any exception
 * passed.
 */
package com.dralelix

import com.jallebex.twirrylibrary.database.finalizers.Insert

class EmptyInsert : Insert{
    override fun onInsert(e: Exception?, insertedRowId: Long) {

    }

    override fun onComplete(e: Exception?, rows: Long) {

    }

}
