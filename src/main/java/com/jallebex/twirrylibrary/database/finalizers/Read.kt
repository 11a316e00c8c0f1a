/*
 * The callback a ReadQuery's execute makes once, before execute returns.
 */
package com.jallebex.twirrylibrary.database.finalizers

import org.json.JSONArray

/**
 * rows holds the matching JSON rows ([] on error or for a table with none).
 */
interface Read {
    fun onComplete(e: Exception?, rows: JSONArray)
}
