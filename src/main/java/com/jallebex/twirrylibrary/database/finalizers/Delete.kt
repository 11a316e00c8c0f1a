/*
 * Gets a DeleteQuery's error, or null, and its deleted count, which is 0 on error.
 */
package com.jallebex.twirrylibrary.database.finalizers

interface Delete {
    fun onComplete(e: Exception?, deletedRows: Long)
}
