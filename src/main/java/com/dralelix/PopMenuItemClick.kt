/*
 * Handles a choice from a popup menu built over data. The item id indexes into data, the chosen
 * entry's name goes into text, and its id is stored in selectedBuyData under a key chosen by which
 * field text is.
 */
package com.dralelix

import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.dralelix.ini.Constant
import org.json.JSONArray

class PopMenuItemClick(private val text: TextView, private val holder: View, private val data: JSONArray) : PopupMenu.OnMenuItemClickListener{
    override fun onMenuItemClick(item: MenuItem): Boolean {


        // Compares by identity with the holder's detail and classes fields; any other TextView
        // gets only the name.
        if (text == holder.findViewById<TextInputEditText>(R.id.detail)){

            Constant.App.selectedBuyData.put("selectedDetailId", data.getJSONObject(item.itemId).getString("id"))

        }else if (text == holder.findViewById<TextInputEditText>(R.id.classes)){

            Constant.App.selectedBuyData.put("selectedClassesId", data.getJSONObject(item.itemId).getString("id"))
        }

        // Item ids must be valid indices into data; for example, id 2 reads data[2], and an
        // out-of-range id makes getJSONObject throw.
        text.text =  data.getJSONObject(item.itemId).getString("name")

        return true
    }
}
