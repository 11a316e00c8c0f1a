/*
 * Writes one or more JSON objects into a table as new rows in one transaction. It then reports
 * each new id and the total to the Insert finalizer.
 */
package com.jallebex.twirrylibrary.database.collectors

import com.jallebex.twirrylibrary.database.finalizers.Insert

import org.json.JSONArray

class InsertQuery(private val store: DataStore, private val rows: JSONArray) {

    private var table = ""

    fun intoTable(table: String): InsertQuery {
        this.table = table
        return this
    }

    /**
     * All rows go in together, or none on an error.
     */
    fun execute(insert: Insert) {
        var error: Exception? = null
        val ids = mutableListOf<Long>()
        try {
            store.onTable(table) { database, quoted ->
                val statement = database.compileStatement("INSERT INTO $quoted (data) VALUES (?)")
                database.beginTransaction()
                try {
                    // An element that is not a JSON object makes getJSONObject throw, which rolls
                    // back every row inserted before it.
                    for (i in 0 until rows.length()) {
                        statement.bindString(1, rows.getJSONObject(i).toString())
                        ids.add(statement.executeInsert())
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                    statement.close()
                }
            }
        } catch (e: Exception) {
            error = e
            ids.clear()
        }
        // onInsert runs only after the transaction has committed, so no rolled-back id is ever
        // reported. After an error ids is empty, so only onComplete runs, with 0.
        for (id in ids) {
            insert.onInsert(null, id)
        }
        insert.onComplete(error, ids.size.toLong())
    }
}
