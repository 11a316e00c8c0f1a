/*
 * A Delete callback that logs an error under the "paused_supplies=>" tag when the delete fails.
 */
package com.dralelix

import android.util.Log
import com.jallebex.twirrylibrary.database.finalizers.Delete

class PauseDeleteLogger : Delete {
    override fun onComplete(e: Exception?, rows: Long) {

        if (e != null) {
            // A null message is logged as an empty string.
            Log.e("paused_supplies=>", e.message ?: "")
        }
    }
}
