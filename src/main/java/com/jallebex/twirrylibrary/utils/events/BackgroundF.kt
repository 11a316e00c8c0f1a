/*
 * Neither callback runs on the UI thread, so views must not be changed from them.
 */
package com.jallebex.twirrylibrary.utils.events

/**
 * Work for Utils.doInBackground: onStartBackground runs off the UI thread, then
 * onFinishedBackground runs on the same background thread.
 */
interface BackgroundF {
    fun onStartBackground()
    fun onFinishedBackground()
}
