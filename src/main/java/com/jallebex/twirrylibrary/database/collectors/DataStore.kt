/*
 * Keeps JSON objects in one local SQLite database, one table per name, each row stored as its JSON
 * text beside an auto-increment id. The insert, read, update and delete methods only build query
 * objects. Each query's execute then calls onTable, which opens the database, makes the table,
 * runs the query's work and closes it again. Inside that work it calls rows, which loads the table
 * in id order and filters it in memory. The database is therefore opened and closed once per
 * execute and is never held between queries.
 */
package com.jallebex.twirrylibrary.database.collectors

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray
import org.json.JSONObject

/**
 * The local store: each table holds JSON objects, one per row, and is made on first use. Every
 * query's execute runs at once and calls its finalizer before it returns.
 */
class DataStore(private val context: Context) {

    fun insert(row: JSONObject): InsertQuery {
        return InsertQuery(this, JSONArray().put(row))
    }

    /**
     * Each element is one row.
     */
    fun insert(rows: JSONArray): InsertQuery {
        return InsertQuery(this, rows)
    }

    fun readAll(): ReadQuery {
        return ReadQuery(this)
    }

    /**
     * Narrowed with where and like.
     */
    fun read(): ReadQuery {
        return ReadQuery(this)
    }

    fun update(): UpdateQuery {
        return UpdateQuery(this)
    }

    fun delete(): DeleteQuery {
        return DeleteQuery(this)
    }

    /**
     * Opens the database, makes the table if it is missing and runs work with the table's quoted
     * name; the database is closed again afterwards.
     */
    internal fun <T> onTable(table: String, work: (SQLiteDatabase, String) -> T): T {
        // MODE_PRIVATE keeps the database file readable only by this app.
        val database = context.openOrCreateDatabase(DATABASE, Context.MODE_PRIVATE, null)
        try {
            // A table name cannot be a parameter, so it is quoted instead.
            val quoted = "\"" + table.replace("\"", "\"\"") + "\""
            database.execSQL("CREATE TABLE IF NOT EXISTS $quoted (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)")
            return work(database, quoted)
        } finally {
            database.close()
        }
    }

    /**
     * The rows of the table, in insert order, with their ids, that every filter accepts.
     */
    internal fun rows(
            database: SQLiteDatabase,
            quoted: String,
            filters: List<(JSONObject) -> Boolean>
    ): List<Pair<Long, JSONObject>> {
        val rows = mutableListOf<Pair<Long, JSONObject>>()
        // Filtering runs in Kotlin rather than SQL, so every row of the table is parsed on each
        // query. A stored text that is not valid JSON makes JSONObject throw, and the whole query
        // fails.
        database.rawQuery("SELECT id, data FROM $quoted ORDER BY id", null).use { cursor ->
            while (cursor.moveToNext()) {
                val row = JSONObject(cursor.getString(1))
                // An empty filter list accepts every row, because all is true for an empty list.
                if (filters.all { it(row) }) {
                    rows.add(Pair(cursor.getLong(0), row))
                }
            }
        }
        return rows
    }

    companion object {
        private const val DATABASE = "jallebex.db"
    }
}
