/*
 * Collects a table name and exact-match filters, then deletes the matching rows in one
 * transaction. It reports the count to the Delete finalizer before execute returns.
 */
package com.jallebex.twirrylibrary.database.collectors

import com.jallebex.twirrylibrary.database.finalizers.Delete

import org.json.JSONObject

class DeleteQuery(private val store: DataStore) {

    private var table = ""
    private val filters = mutableListOf<(JSONObject) -> Boolean>()

    /**
     * Only rows whose key holds exactly value; with no where every row is deleted.
     */
    fun where(key: String, value: String): DeleteQuery {
        filters.add { it.optString(key) == value }
        return this
    }

    fun fromTable(table: String): DeleteQuery {
        this.table = table
        return this
    }

    /**
     * Either every matching row is deleted, or on any error the transaction is never marked
     * successful, so endTransaction rolls it back and onComplete gets the error with a count of 0.
     */
    fun execute(delete: Delete) {
        var error: Exception? = null
        var deleted = 0L
        try {
            store.onTable(table) { database, quoted ->
                database.beginTransaction()
                try {
                    // Matching ids are collected first, then each row is deleted by its id,
                    // because the filters work on parsed JSON and not in SQL.
                    for ((id, _) in store.rows(database, quoted, filters)) {
                        database.execSQL("DELETE FROM $quoted WHERE id = ?", arrayOf(id))
                        deleted++
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
        } catch (e: Exception) {
            error = e
            deleted = 0
        }
        delete.onComplete(error, deleted)
    }
}
