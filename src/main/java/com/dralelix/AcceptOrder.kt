/*
 * Shows an order's extra text and accepts the order for delivery. Acceptance starts at once when
 * the passed data has "automatically" set, or later when the accept button is tapped, and both
 * paths call acceptOrder. acceptOrder shows a loading dialog, posts an empty JSON body to
 * orders/<orderId>/deliver and waits for doneFetching. On success it notifies the communicator, if
 * one is initialized, and closes the screen. On failure it shows the error and leaves the screen
 * open.
 */
package com.dralelix

import android.os.Bundle
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.dralelix.actions.FetchEvents
import com.dralelix.ini.Constant
import com.jallebex.twirrylibrary.JallebexBaseActivity
import org.json.JSONArray
import org.json.JSONObject

class AcceptOrder : JallebexBaseActivity(true) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accept_order)

        val data = passedData
        val extra = findViewById<TextView>(R.id.extra)
        extra.text = data.getString("extra")

        // The button listener is still set when the automatic path runs, so a tap can send a
        // second request while the first is pending.
        if(data.getBoolean("automatically")) {
            val orderId = data.getString("orderId")
            acceptOrder(orderId)
        }

        findViewById<MaterialButton>(R.id.accept).setOnClickListener {
            val orderId = data.getString("orderId")
            acceptOrder(orderId)
        }
    }

    private fun acceptOrder(orderId: String) {
        val progress = Constant.App.load(this, "Accepting ...")
        Constant.App.pushDataToServer(this, "orders/"+orderId+"/deliver", JSONObject(),
            object : FetchEvents {
                override fun whileFetching(oldCache: JSONArray) {}
                override fun doneFetching(newData: Boolean, appData: Constant.App.AppData) {
                    progress.dismiss()
                    if(newData) {
                        Constant.App.showToast("Done you can now start delivering")
                        // The communicator is called only after the initialized check, so nothing
                        // is notified when it was never set up.
                        if(Constant.App.isCommunicatorInitialized())
                            Constant.App.getCommunicator().onDataCommunicated(JSONObject())
                        finish()
                    } else {
                        Constant.App.showError(this@AcceptOrder, appData)
                    }
                }
            })
    }
}
