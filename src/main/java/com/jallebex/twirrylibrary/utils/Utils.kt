/*
 * Runs a pair of callbacks one after the other on a new thread.
 */
package com.jallebex.twirrylibrary.utils

import com.jallebex.twirrylibrary.utils.events.BackgroundF

class Utils {

    /**
     * Runs onStartBackground on a new thread and onFinishedBackground after it on that thread;
     * returns at once.
     */
    fun doInBackground(backgroundF: BackgroundF) {
        // Each call starts its own Thread; if onStartBackground throws, that thread ends before
        // onFinishedBackground runs.
        Thread {
            backgroundF.onStartBackground()
            backgroundF.onFinishedBackground()
        }.start()
    }
}
