/*
 * Changes stored rows by setting string values on them. Each matching row is loaded as JSON, every
 * set key is written into it, and the row's whole JSON text replaces the stored one. All of this
 * runs in one transaction, and the count goes to the Update finalizer before execute returns.
 */
package com.jallebex.twirrylibrary.database.collectors

import com.jallebex.twirrylibrary.database.finalizers.Update

import org.json.JSONObject

class UpdateQuery(private val store: DataStore) {

    private var table = ""
    private val values = mutableMapOf<String, String>()
    private val filters = mutableListOf<(JSONObject) -> Boolean>()

    /**
     * Sets key to value in every matching row.
     */
    fun set(key: String, value: String): UpdateQuery {
        // A second set for the same key keeps only the last value, and values are always stored as
        // strings.
        values[key] = value
        return this
    }

    /**
     * Only rows whose key holds exactly value; with no where every row is updated.
     */
    fun where(key: String, value: String): UpdateQuery {
        filters.add { it.optString(key) == value }
        return this
    }

    fun inTable(table: String): UpdateQuery {
        this.table = table
        return this
    }

    fun execute(update: Update) {
        var error: Exception? = null
        var updated = 0L
        try {
            store.onTable(table) { database, quoted ->
                database.beginTransaction()
                try {
                    // The filters judge each row as it was before this update, so a set on the key
                    // used in where changes only rows that matched beforehand.
                    for ((id, row) in store.rows(database, quoted, filters)) {
                        for ((key, value) in values) {
                            // Keys not named by set keep their values, and a key the row lacked is
                            // added.
                            row.put(key, value)
                        }
                        database.execSQL("UPDATE $quoted SET data = ? WHERE id = ?", arrayOf(row.toString(), id))
                        updated++
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
        } catch (e: Exception) {
            // On an error the transaction rolls back, so no row changed and the count is reported
            // as 0.
            error = e
            updated = 0
        }
        update.onComplete(error, updated)
    }
}
