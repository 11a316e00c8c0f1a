/*
 * Handles the authentication result on the UI thread. On success it shows a loading message and
 * fetches with type SUBMIT_BUY; new data then toasts, clears the selection and finishes the
 * screen, while a failed fetch re-enables the form and toasts the message. A failed authentication
 * only toasts its message.
 */
package com.dralelix

import com.dralelix.actions.FetchEvents
import com.dralelix.ini.Constant

import org.json.JSONArray

class AuthenticatedRunnable(
    private val callback: AuthenticateCallback,
    private val appData: Constant.App.AppData
) : Runnable {
    override fun run() {
        // disableForm(false) runs before either branch, so it applies on success and on failure
        // alike.
        callback.listener.events.buy.disableForm(false)
        when (appData.isSuccessful) {
            true -> {
                Constant.App.initProgress(callback.listener.events.buy)
                Constant.App.showLoading("Please wait submitting...")
                Constant.App.fetchApplicationData(
                    Constant.App.Type.SUBMIT_BUY,
                    object : FetchEvents {
                        // Nothing is shown here; the loading message started above covers the
                        // submit fetch.
                        override fun whileFetching(oldCache: JSONArray) {

                        }

                        override fun doneFetching(newData: Boolean, appData: Constant.App.AppData) {
                            Constant.App.endLoading()
                            when (newData) {
                                true -> {
                                    Constant.App.showToast("Order created successfully")
                                    callback.listener.events.buy.clearSelection()
                                    callback.listener.events.buy.finish()

                                }
                                false -> {
                                    // Only the failure path restores the form, because on success
                                    // the screen finishes instead.
                                    callback.listener.events.buy.disableForm(false)
                                    Constant.App.showToast(appData.message)
                                }
                            }
                        }

                    },
                    callback.listener.events.buy
                )
            }
            false -> Constant.App.showToast(appData.message)
        }
    }
}
