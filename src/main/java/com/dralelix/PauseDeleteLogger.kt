package com.dralelix

import android.util.Log
import com.jallebex.twirrylibrary.database.finalizers.Delete

class PauseDeleteLogger : Delete {
    override fun onComplete(exported: Exception?, rows: Long) {

        // Only failures are logged, and a null message is logged as an empty string.
        if (exported != null) {
            Log.e("paused_supplies=>", exported.message ?: "")
        }
    }
}
