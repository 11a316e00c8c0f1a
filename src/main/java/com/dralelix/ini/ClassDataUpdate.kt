/*
 * Update callback with an empty body, so ClassDataRead's update result and errors are ignored.
 */
package com.dralelix.ini

import com.jallebex.twirrylibrary.database.finalizers.Update

class ClassDataUpdate : Update {
    override fun onComplete(e: Exception?, updatedRows: Long) {}
}
