/*
 * Opens a completion dialog for the dashboard's current order when clicked, checks that its five
 * inputs are filled, and posts them to the server's completion endpoint for that order. The
 * listener builds an Alert from popup_complete, wires cancel to DismissClickListener and ok to the
 * submit path, then shows the dialog. During the request the FetchEvents callback disables both
 * buttons and shows a loading bar, and it re-enables them once the request finishes. On success it
 * closes the dialog and the popup window, stores the updated order in classData's "selling" array,
 * and hides two badges.
 */
package com.dralelix

import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import com.google.android.material.textfield.TextInputEditText
import com.dralelix.actions.FetchEvents
import com.dralelix.helper.Alert
import com.dralelix.ini.Constant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The dashboard supplies the order in `last` and the classData that the success path changes, and
 * the window is dismissed only after a successful submit.
 */
internal class PopupWindowClickListener(
    private val dashboard: Dashboard, private
    val window: PopupWindow
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val alert = Alert(dashboard)
        val complete = alert.setView(R.layout.popup_complete)
        complete.findViewById<CardView>(R.id.cancel_btn).setOnClickListener(
            DismissClickListener(alert)
        )

        // The inputs are read in order: input_0 is the OTP, and input_1 to input_4 fill the
        // questionnaire's four keys.
        complete.findViewById<CardView>(R.id.ok_btn).setOnClickListener {
            val otpText = complete.findViewById<TextInputEditText>(R.id.input_0).text.toString()
            val moneyCollectedText =
                complete.findViewById<TextInputEditText>(R.id.input_1).text.toString()
            val coinsLeftText =
                complete.findViewById<TextInputEditText>(R.id.input_2).text.toString()
            val noPackagesText =
                complete.findViewById<TextInputEditText>(R.id.input_3).text.toString()
            val amountWastedText =
                complete.findViewById<TextInputEditText>(R.id.input_4).text.toString()
            // `or` on Booleans does not short-circuit, so every field is checked. A blank or
            // whitespace-only field shows a toast and sends no request.
            if (otpText.isBlank() or moneyCollectedText.isBlank()
                or coinsLeftText.isBlank() or noPackagesText.isBlank() or amountWastedText.isBlank()
            ) {
                Constant.App.showToast("Fill in all the fields")
                return@setOnClickListener
            }
            val data = HashMap<String, String>()
            data["otp"] = otpText
            data["site_coordinates"] = "0,0"
            // The other four answers go together as the questionnaire
            data["questionnaire"] = JSONObject().put("money_collected", moneyCollectedText)
                .put("coins_left", coinsLeftText).put("number_of_packages", noPackagesText)
                .put("amount_wasted", amountWastedText).toString()


            // The path uses the id of dashboard.last, so id "17" gives "orders/17/complete".
            // org.json's getString throws if last has no "id" key.
            Constant.App.pushDataToServer(
                dashboard,
                "orders/" + dashboard.last.getString("id") + "/complete",
                JSONObject(data),
                object : FetchEvents {
                    // Toggles the dialog buttons and shows the progress state while submitting
                    private fun enable(enable: Boolean) {
                        complete.findViewById<CardView>(R.id.cancel_btn).isEnabled = enable
                        complete.findViewById<CardView>(R.id.ok_btn).isEnabled = enable
                        // With enable true, the label resets to "Submit" and the bar is hidden.
                        // With false, the label reads "Completing..." and the bar is shown.
                        complete.findViewById<ProgressBar>(R.id.loading).visibility = when {
                            enable -> {
                                complete.findViewById<TextView>(R.id.label_txt).text = "Submit"
                                View.GONE
                            }
                            else -> {
                                complete.findViewById<TextView>(R.id.label_txt).text =
                                    "Completing..."
                                View.VISIBLE
                            }
                        }
                    }

                    override fun whileFetching(oldCache: JSONArray) {
                        // Both buttons stay disabled until doneFetching, so ok cannot start a
                        // second request for the same order while one is pending.
                        enable(false)
                    }

                    // The buttons come back in both outcomes. When newData is false, the server's
                    // message is shown and the dialog stays open for another try.
                    override fun doneFetching(newData: Boolean, appData: Constant.App.AppData) {
                        enable(true)
                        if (newData) {
                            Toast.makeText(
                                dashboard,
                                "Delivery completed successfully",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            alert.dismissAlertDialogue()
                            window.dismiss()
                            // Copies the server's status_id, or 4 when it sends none, into the
                            // last order before it is stored in classData.
                            dashboard.last.put("status_id", appData.data.optString("status_id", "4"))
                            val sellingArray: JSONArray = dashboard.classData.getJSONArray("selling")
                            // org.json's put(index, value) overwrites slot 0 rather than
                            // appending. The updated order therefore replaces whatever entry was
                            // first in "selling".
                            sellingArray.put(0,dashboard.last)
                            dashboard.canSell = true
                            dashboard.findViewById<LinearLayout>(R.id.badge_label).visibility =
                                View.GONE
                            dashboard.findViewById<LinearLayout>(R.id.badge_delivering).visibility =
                                View.GONE
                        }else
                            Toast.makeText(
                                dashboard,
                                appData.message,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                    }
                })
        }
        // Showing the dialog sends nothing. The request is made only when ok is tapped with all
        // fields filled.
        alert.showAlertDialogue()
    }
}
