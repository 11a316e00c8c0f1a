/*
 * Handles notification action broadcasts for an order by either opening AcceptOrder or recording
 * the order as declined, then cancelling the notification by its id. It builds one data JSON from
 * the intent's extra and orderId strings, and it caches the NotificationManager in
 * Constant.App.notificationManager so each branch can use it.
 */
package com.dralelix.helper

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.dralelix.AcceptOrder
import com.dralelix.ini.Constant
import com.jallebex.twirrylibrary.database.finalizers.Insert
import org.json.JSONObject

class NotificationHandler : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

        // Throws if the intent has no extras; a missing id reads as 0.
        val notificationId = intent.extras!!.getInt("notificationId")
        Constant.App.notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        val bundle = intent.extras!!
        val data = JSONObject()
        // org.json drops a key whose value is null, so a missing orderId leaves no orderId key.
        data.put("extra", bundle.getString("extra"))
        data.put("orderId", bundle.getString("orderId"))
        data.put("automatically", false)

        val acceptOrder = Intent(context, AcceptOrder::class.java).putExtra("data", data.toString())
        // Starting an activity from a receiver's context needs a new task.
        acceptOrder.flags = Intent.FLAG_ACTIVITY_NEW_TASK


        when (intent.action!!) {
            "ACCEPT_ACTION" -> {
                data.put("automatically", true)
                // The extra holds a string snapshot of the JSON, so it is put again after the
                // change.
                acceptOrder.putExtra("data", data.toString())
                context.startActivity(acceptOrder)
                Constant.App.notificationManager.cancel(notificationId)

            }
            "DECLINE_ACTION" -> {

                // Stores {"id": orderId} in rejectedOrders; AcceptOrder is not started on this
                // path.
                Constant.App.dataStore(context).insert(JSONObject().put("id", bundle.getString("orderId"))).intoTable("rejectedOrders").execute(
                    object : Insert {
                        override fun onInsert(e: Exception?, insertedRow: Long) {
                            Toast.makeText(context, "Order Declined $notificationId", Toast.LENGTH_SHORT).show()
                        }

                        override fun onComplete(e: Exception?, insertedRows: Long) {
                            // onInsert runs only for a stored row: a failed store is told here
                            if (e != null) Toast.makeText(context, "Could not decline the order", Toast.LENGTH_SHORT).show()
                        }
                    }
                )

                Constant.App.notificationManager.cancel(notificationId)
            }
            else -> {
                context.startActivity(acceptOrder)
                Constant.App.notificationManager.cancel(notificationId)
            }
        }
    }
}
