/*
 * Delete callback with an empty body, so the deleted count and errors are ignored.
 */
package com.dralelix.ini

import com.jallebex.twirrylibrary.database.finalizers.Delete

class DataDelete : Delete {
    override fun onComplete(e: Exception?, deletedRows: Long) {}
}
