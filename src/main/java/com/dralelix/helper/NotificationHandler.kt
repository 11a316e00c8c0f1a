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

        val notificationId = intent.extras!!.getInt("notificationId")
        Constant.App.notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        val bundle = intent.extras!!
        val object_ = JSONObject()
        object_.put("extra", bundle.getString("extra"))
        object_.put("orderId", bundle.getString("orderId"))
        object_.put("automatically", false)

        val intent_ = Intent(context, AcceptOrder::class.java).putExtra("data", object_.toString())
        intent_.flags = Intent.FLAG_ACTIVITY_NEW_TASK


        when (intent.action!!) {
            "ACCEPT_ACTION" -> {
                object_.put("automatically", true)
                intent_.putExtra("data", object_.toString())
                context.startActivity(intent_)
                Constant.App.notificationManager.cancel(notificationId)

            }
            "DECLINE_ACTION" -> {

                Constant.App.dataStore(context).insert(JSONObject().put("id", bundle.getString("orderId"))).intoTable("rejectedOrders").execute(
                    object : Insert {
                        override fun onInsert(e: Exception?, insertedRow: Long) {
                            Toast.makeText(context, "Order Declined $notificationId",0).show()
                        }

                        override fun onComplete(e: Exception?, insertedRows: Long) {
                            // onInsert runs only for a stored row: a failed store is told here
                            if (e != null) Toast.makeText(context, "Could not decline the order", 0).show()
                        }
                    }
                )

                Constant.App.notificationManager.cancel(notificationId)
            }
            else -> {
                context.startActivity(intent_)
                Constant.App.notificationManager.cancel(notificationId)
            }
        }
    }
}
