/*
 * Binds and handles taps on supply rows in a Dashboard list, where each row view carries its
 * supply as a JSONObject tag. Binding colours a row by its online flag and stripes its background.
 * A tap opens a popup menu whose choices show the supply's details, delete it, or pause or resume
 * it through server requests. Each successful server change writes the new array into the shared
 * supplies Ref, copies it into the supplier's details in classData, saves that, and reloads the
 * list through cleanSupplies. Long clicks do nothing.
 */
package com.dralelix

import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dralelix.actions.FetchEvents
import com.dralelix.helper.Alert
import com.dralelix.helper.AlertClick
import com.dralelix.ini.Constant.App
import com.dralelix.ini.Constant.App.AppData
import com.jallebex.twirrylibrary.recyclerview.finalizers.Event

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

/*
 * Defines what actions are applied to each supply item, either on binding or when it has been
 * clicked with a long click or a single click, with the current item view and adapter position
 * passed on as parameters of onClick() and onLongClick()
 */
class SupplyEvents(
  private val dashboard: Dashboard,
  private val supplies: Ref.ObjectRef<JSONArray>
) : Event {

  /**
   * Needs view.tag to hold the row's JSONObject before binding; any other tag fails the cast with
   * ClassCastException, and a missing online key makes getBoolean throw JSONException.
   */
  override fun onBindItem(view: View, adapterPosition: Int) {
    val itemSupply = view.tag as JSONObject
    val position: TextView = view.findViewById(R.id.position)
    val item: TextView = view.findViewById(R.id.item)
    val department: TextView = view.findViewById(R.id.dept)
    val material: TextView = view.findViewById(R.id.type)
    val state: TextView = view.findViewById(R.id.state)
    val online = itemSupply.getBoolean("online")
    // One colour is chosen for all five text views, item_paused when offline and textColor when
    // online, paired with the status label shown in state.
    val (fontColor, status) = if (!online) {
      ContextCompat.getColor(dashboard, R.color.item_paused) to "offline"
    } else ContextCompat.getColor(dashboard, R.color.textColor) to "online"
    state.text = status
    position.setTextColor(fontColor)
    item.setTextColor(fontColor)
    department.setTextColor(fontColor)
    material.setTextColor(fontColor)
    state.setTextColor(fontColor)
    // The row number: position 0 shows "1".
    position.text = "${adapterPosition + 1}"
    val back: LinearLayout = view.findViewById(R.id.back)
    // Even positions get dim and odd ones get white_fade, so the rows stripe; for example,
    // position 3 gives 3 % 2 = 1 and therefore white_fade.
    val bgColor =
      if ((adapterPosition % 2) == 0) {
        ContextCompat.getColor(dashboard, R.color.dim)
      } else {
        ContextCompat.getColor(dashboard, R.color.white_fade)
      }
    back.setBackgroundColor(bgColor)
  }

  /**
   * A fresh popup anchored to the tapped row is built on each click; the item ids 0, 1 and 2 added
   * here are the cases matched in the listener below.
   */
  override fun onClick(view: View, adapterPosition: Int) {
    val itemClicked = view.tag as JSONObject
    val dropDown =
      PopupMenu(
        dashboard,
        view
      ).apply {
        menu.add(
          0,
          0,
          0,
          "View"
        )
        menu.add(
          0,
          1,
          0,
          "Delete"
        )
        val online = itemClicked.getBoolean("online")
        // The third entry names the opposite of the current state, so an offline supply offers
        // Resume and an online one offers Pause.
        val status = if (!online) {
          "Resume"
        } else {
          "Pause"
        }
        menu.add(0, 2, 0, status)
        setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
          override fun onMenuItemClick(item: MenuItem): Boolean {
            when (item.itemId) {
              // Shows the whole supply JSON, pretty-printed with two-space indents, with a single
              // OK button that closes the dialog.
              0 -> {
                val aDialog = Alert(dashboard)
                val aMessage =
                  itemClicked.toString(2)
                aDialog.apply {
                  setMessage(aMessage)
                  setNegativeBtn("OK", object : AlertClick {
                    override fun onClicked() {
                      aDialog.dismissAlertDialogue()
                    }
                  })
                  showAlertDialogue()
                }
              }
              1 -> {
                val aDialog = Alert(dashboard)
                val matName = itemClicked.getString("type")
                val confirmMessage = "You are about to delete supply of $matName"
                aDialog.apply {
                  setMessage(confirmMessage)
                  setNegativeBtn("Cancel", object : AlertClick {
                    override fun onClicked() {
                      aDialog.dismissAlertDialogue()
                    }
                  })
                  setPositiveBtn("Delete",object : AlertClick {
                    override fun onClicked() {
                      // The online flag is read again when Delete is confirmed; only online
                      // supplies are deleted through the server.
                      if (itemClicked.getBoolean("online")) {
                        App.pushDataToServer(
                          dashboard,
                          "suppliers/materials/${itemClicked.getString("id")}/delete", JSONObject(),
                          object : FetchEvents {
                            // The cached array is not used here; only a blocking loading message
                            // is shown while the request runs.
                            override fun whileFetching(oldCache: JSONArray) {
                              App.showLoading("Please Wait deleting ...", true)
                            }

                            override fun doneFetching(newData: Boolean, appData: AppData) {
                              App.endLoading()
                              if (newData) {
                                // adapterPosition, captured when the menu was opened, is the index
                                // removed from supplies.element. The Ref is updated first because
                                // the role details, the saved class data and the reloaded list all
                                // take the array from it.
                                supplies.element = App.removedObjectAt(supplies.element, adapterPosition)
                                // Stores the new array under roles[supplierAt].details.materials
                                // in classData, so the saved copy matches what the list shows.
                                val materialRole =
                                  dashboard.classData.getJSONArray("roles").getJSONObject(
                                    dashboard.supplierAt
                                  ).getJSONObject("details")
                                materialRole.put("materials", supplies.element)
                                App.saveClassData(
                                    dashboard,
                                  dashboard.classData
                                )
                                dashboard.supplyList.setNewLoad(dashboard.cleanSupplies(supplies.element))
                                    .notifyDataSetChanged()
                                App.showToast("Supply deleted successful")
                              } else {
                                // On failure nothing local changes; only the error carried by
                                // appData is shown.
                                App.showError(dashboard, appData)
                              }
                            }
                          }
                        )
                      } else {
                        // Offline supplies get no server call; pauseSupplies is called with false
                        // and the list is rebuilt from the unchanged supplies.element.
                        dashboard.pauseSupplies(itemClicked, false)
                        dashboard.supplyList.setNewLoad(dashboard.cleanSupplies(supplies.element))
                            .notifyDataSetChanged()
                      }

                    }
                  })
                  showAlertDialogue()
                }
              }
              2 -> {
                // The action is chosen from the current flag the same way as the menu label, so
                // the dialog text and the positive button match the menu entry.
                val online = itemClicked.getBoolean("online")
                val action = if (!online) {
                  "Resume"
                } else {
                  "Pause"
                }
                val pauseDialog = Alert(dashboard)
                val alertMessage = "Do you want to $action supply of ${itemClicked.getString("type")} ?"
                pauseDialog.apply {
                  setMessage(alertMessage)
                  setNegativeBtn("Cancel", object : AlertClick {
                    override fun onClicked() {
                      pauseDialog.dismissAlertDialogue()
                    }
                  })
                  setPositiveBtn(action, object : AlertClick {
                    override fun onClicked() {
                      // Resuming sends one material entry built from the supply's type_id,
                      // detail_id, class_id and location, wrapped as {materials: [entry]}.
                      if (!itemClicked.getBoolean("online")) {
                        val materials = JSONArray()
                        val newMaterial = JSONObject()
                        newMaterial.put("material_item_id", itemClicked.getString("type_id"))
                        newMaterial.put("material_detail_id", itemClicked.getString("detail_id"))
                        newMaterial.put("material_class_id", itemClicked.getString("class_id"))
                        newMaterial.put("material_location", itemClicked.getString("location"))
                        materials.put(newMaterial)
                        val data = JSONObject()
                        data.put("materials", materials)
                        App.pushDataToServer(
                          dashboard,
                          "suppliers/materials",
                          data, object : FetchEvents {
                            override fun whileFetching(oldCache: JSONArray) {
                              App.showLoading("Resuming please wait...", true)
                            }

                            override fun doneFetching(newData: Boolean, appData: AppData) {
                              App.endLoading()
                              // Unlike delete and pause, which test newData, this branch tests
                              // appData.isSuccessful.
                              if (appData.isSuccessful) {
                                App.selectedBuyData = JSONObject()
                                pauseDialog.dismissAlertDialogue()
                                // The local array is replaced by the materials list that the
                                // server returns, not edited in place.
                                supplies.element = appData.data.getJSONArray("materials")
                                val materialRole = dashboard.classData.getJSONArray("roles").getJSONObject(
                                  dashboard.supplierAt
                                ).getJSONObject("details")
                                materialRole.put("materials", supplies.element)
                                App.saveClassData(dashboard, dashboard.classData)
                                // pauseSupplies gets false here, the same flag the offline delete
                                // path passes.
                                dashboard.pauseSupplies(itemClicked, false)
                                dashboard.supplyList.setNewLoad(dashboard.cleanSupplies(supplies.element))
                                    .notifyDataSetChanged()
                                App.showToast("Supply resumed successfully")
                              } else {
                                App.showError(dashboard, appData)
                              }
                            }

                          }
                        )
                      } else if (itemClicked.getBoolean("online")) {
                        // Pausing posts to the same delete path as Delete, then drops the row
                        // locally and calls pauseSupplies with true.
                        App.pushDataToServer(
                          dashboard,
                          "suppliers/materials/${itemClicked.getString("id")}/delete", JSONObject(),
                          object : FetchEvents {
                            override fun whileFetching(oldCache: JSONArray) {
                              App.showLoading("Please Wait pausing ...", true)
                            }

                            override fun doneFetching(newData: Boolean, appData: AppData) {
                              App.endLoading()
                              if (newData) {
                                supplies.element = App.removedObjectAt(supplies.element, adapterPosition)
                                val materialRole =
                                  dashboard.classData.getJSONArray("roles").getJSONObject(
                                    dashboard.supplierAt
                                  ).getJSONObject("details")
                                materialRole.put("materials", supplies.element)
                                App.saveClassData(dashboard, dashboard.classData)
                                dashboard.pauseSupplies(itemClicked, true)
                                dashboard.supplyList.setNewLoad(dashboard.cleanSupplies(supplies.element))
                                    .notifyDataSetChanged()
                                App.showToast("Supply paused successful")
                              } else {
                                App.showError(dashboard, appData)
                              }
                            }
                          }
                        )
                      }
                      // This runs right after a request is started, so the dialog closes before
                      // doneFetching reports back; the resume success path dismisses it again.
                      pauseDialog.dismissAlertDialogue()
                    }
                  })
                  showAlertDialogue()
                }
              }
              else -> App.showToast("Invalid Operation${item.itemId}")
            }
            // Returning true marks every menu click as handled, including unknown ids.
            return true
          }
        })
        show()
      }
  }

  /**
   * Long clicks are ignored.
   */
  override fun onLongClick(view: View, adapterPosition: Int) {
  }
}
