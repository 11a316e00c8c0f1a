/*
 * Row callbacks for a list; the positions index the rows shown after any search, not the full
 * rows.
 */
package com.jallebex.twirrylibrary.recyclerview.finalizers

import android.view.View

/**
 * Row events. Before each call the view's tag is set to the row's JSONObject (or its String).
 */
interface Event {
    fun onClick(view: View, adapterPosition: Int)
    fun onLongClick(view: View, adapterPosition: Int)
    fun onBindItem(view: View, position: Int)
}
