/*
 * Binds and handles rows of a trucks list whose tags are truck JSONObjects. Binding shows a
 * 1-based number, the driver or "Not Linked", and alternating row colours. A long press opens a
 * menu with Edit, Delete and Link or Unlink. Delete and Unlink ask for confirmation in an Alert,
 * then run DeleteTruckClick or UnlinkDriverClick. Link shows the link-driver layout, whose ok
 * button runs LinkDriverClick. All three actions share one LongClickAlert per press.
 */
package com.dralelix

import android.view.View
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.dralelix.helper.Alert
import com.dralelix.helper.AlertClick
import com.dralelix.ini.Constant
import com.jallebex.twirrylibrary.recyclerview.finalizers.Event
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class DisplayProfileEvent(val dashboard: Dashboard, val trucks : Ref.ObjectRef<JSONArray> ): Event {
    override fun onBindItem(holder: View, position: Int) {

        val data = holder.tag as JSONObject;
        // Positions are 0-based, so the first row shows 1.
        holder.findViewById<TextView>(R.id.position).text = "${(position + 1)}"
        // A "driver" object must be present or getJSONObject throws. Without "fname" the row shows
        // "Not Linked" in the badge colour; a linked driver's name takes the text colour back.
        holder.findViewById<TextView>(R.id.driver).text = if (data.getJSONObject("driver").has("fname")) {holder.findViewById<TextView>(R.id.driver).setTextColor(ContextCompat.getColor(dashboard, R.color.textColor)); data.getJSONObject("driver").getString("fname") } else {holder.findViewById<TextView>(R.id.driver).setTextColor(ContextCompat.getColor(dashboard, R.color.badge_color)); "Not Linked" }

        // Even positions get dim and odd ones white_fade; for example, row 0 is dim and row 1 is
        // white_fade.
        holder.findViewById<LinearLayout>(R.id.trucks).setBackgroundColor( if(position % 2 == 0) ContextCompat.getColor(dashboard,
            R.color.dim
        ) else ContextCompat.getColor(dashboard, R.color.white_fade))

    }

    /**
     * Plain clicks do nothing; every row action is reached by long press.
     */
    override fun onClick(holder: View, position: Int) {
    }

    override fun onLongClick(holder: View, position: Int) {
        val data = holder.tag as JSONObject;
        // Built once per long press with this event, the row data and its position, then handed to
        // whichever action runs.
        val longClick = LongClickAlert(this, data, position)

        val popUp = PopupMenu(dashboard, holder )
        popUp.menu.add(0, 0, 0, "Edit")
        popUp.menu.add(0, 1, 0, "Delete")
        // Any key in "driver" counts as linked: an empty {} gives "Link Driver", and one field is
        // enough for "Unlink Driver".
        popUp.menu.add(0, 2, 0, if(data.getJSONObject("driver").length() > 0) "Unlink Driver" else "Link Driver")
        // Item ids 0, 1 and 2 match the add calls above; the lambda returns true for every item,
        // so each selection counts as handled.
        popUp.setOnMenuItemClickListener {
            when(it.itemId){
                0->{



                }
                1->{



                    val alert = Alert(dashboard)
                    alert.setMessage("You are about to delete truck with registration ${data.getString("registration_number")}")
                    alert.setNegativeBtn("Cancel", object: AlertClick{
                        override fun onClicked() {
                            alert.dismissAlertDialogue()
                        }
                    })
                    alert.setPositiveBtn("Delete", object: AlertClick{
                        override fun onClicked() {
                            alert.dismissAlertDialogue()
                            // The dialog is dismissed before the delete runs, and the delete runs
                            // only from the positive button.
                            DeleteTruckClick(longClick).onClicked()
                        }

                    })
                    alert.showAlertDialogue()



                }
                2 ->{
                    val alert = Alert(dashboard)

                    // Same length test as the menu label, so this branch matches the option the
                    // user saw.
                    if(data.getJSONObject("driver").length() > 0){

                        // Reads "name" and "phone" from the driver; getString throws if either key
                        // is missing.
                        alert.setMessage("Are you sure you want to unlink ${data.getJSONObject("driver").getString("name")} with mobile ${data.getJSONObject("driver").getString("phone")} from truck with registration number ${data.getString("registration_number")}")
                        alert.setNegativeBtn("Cancel", object: AlertClick{
                            override fun onClicked() {
                                alert.dismissAlertDialogue()
                            }
                        })
                        alert.setPositiveBtn("Unlink", object: AlertClick{
                            override fun onClicked() {
                                alert.dismissAlertDialogue()
                                UnlinkDriverClick(longClick).onClicked()
                            }

                        })
                    }else{

                        // setView returns the inflated layout; its ok button gets LinkDriverClick
                        // along with the alert and this view.
                        val view = alert.setView(R.layout.popup_link_driver)

                        view.findViewById<CardView>(R.id.ok_btn).setOnClickListener(LinkDriverClick(longClick, alert, view))
                        view.findViewById<CardView>(R.id.cancel_btn).setOnClickListener(object : View.OnClickListener{
                            override fun onClick(clickedView: View?) {
                                alert.dismissAlertDialogue()
                            }

                        })

                    }
                    // Shown after either branch has set up the dialog.
                    alert.showAlertDialogue()
                }
                else-> {
                    // Reached only for an item id other than 0 to 2, and the menu built here adds
                    // none.
                    Constant.App.showToast("Invalid Operation${it.itemId}")
                }

            }
            true
        }
        popUp.show()
    }
}
