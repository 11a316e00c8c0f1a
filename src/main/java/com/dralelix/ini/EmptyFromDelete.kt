/*
 * Delete callback with an empty body, so results and errors go unused.
 */
package com.dralelix.ini

import com.jallebex.twirrylibrary.database.finalizers.Delete

class EmptyFromDelete : Delete {
    override fun onComplete(e: Exception?, deletedRows: Long) {}
}
