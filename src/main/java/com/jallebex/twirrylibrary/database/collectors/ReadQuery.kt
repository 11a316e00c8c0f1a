/*
 * Reads a table's rows as JSON and keeps those that pass every where and like filter. It hands
 * them to the Read finalizer as one JSONArray in id order, before execute returns.
 */
package com.jallebex.twirrylibrary.database.collectors

import com.jallebex.twirrylibrary.database.finalizers.Read

import org.json.JSONArray
import org.json.JSONObject

class ReadQuery(private val store: DataStore) {

    private var table = ""
    private val filters = mutableListOf<(JSONObject) -> Boolean>()

    /**
     * Rows whose key holds exactly value.
     */
    fun where(key: String, value: String): ReadQuery {
        // optString gives "" for a missing key, so where(key, "") also matches rows that lack the
        // key.
        filters.add { it.optString(key) == value }
        return this
    }

    /**
     * Rows whose key contains query, ignoring case.
     */
    fun like(key: String, query: String): ReadQuery {
        // Example: like("name", "SAN") matches {"name":"River sand"}; an empty query matches every
        // row, because every string contains "".
        filters.add { it.optString(key).contains(query, true) }
        return this
    }

    fun fromTable(table: String): ReadQuery {
        this.table = table
        return this
    }

    /**
     * Rows always come back as a JSONArray of JSONObjects.
     */
    fun asJSONArray(): ReadQuery {
        return this
    }

    fun execute(read: Read) {
        val rows = JSONArray()
        var error: Exception? = null
        try {
            store.onTable(table) { database, quoted ->
                for (row in store.rows(database, quoted, filters)) {
                    rows.put(row.second)
                }
            }
        } catch (e: Exception) {
            error = e
        }
        // After an error, rows may already hold some objects, so a new empty array is sent
        // instead.
        read.onComplete(error, if (error == null) rows else JSONArray())
    }
}
