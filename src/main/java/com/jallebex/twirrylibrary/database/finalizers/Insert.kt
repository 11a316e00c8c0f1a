/*
 * Callbacks an InsertQuery makes once its work is done, all before its execute returns.
 */
package com.jallebex.twirrylibrary.database.finalizers

/**
 * onInsert once per row inserted, then onComplete with how many were inserted.
 */
interface Insert {
    fun onInsert(e: Exception?, insertedRowId: Long)
    fun onComplete(e: Exception?, rows: Long)
}
