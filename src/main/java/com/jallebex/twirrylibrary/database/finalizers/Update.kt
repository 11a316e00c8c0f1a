/*
 * Gets an UpdateQuery's error, or null, and its updated count, which is 0 on error.
 */
package com.jallebex.twirrylibrary.database.finalizers

interface Update {
    fun onComplete(e: Exception?, updatedRows: Long)
}
