/*
 * Plain mutable settings for one list, with no logic of their own. AdapterViewHolder reads the
 * data-map lists and isUnit_layout_clickable once, when each holder is made. JallebexRecyclerView
 * overwrites jsonArray with the searched rows on every load. New full rows therefore go in through
 * setNewLoad rather than by setting jsonArray.
 */
package com.jallebex.twirrylibrary.recyclerview.data

import android.content.Context

import com.jallebex.twirrylibrary.recyclerview.finalizers.Event
import com.jallebex.twirrylibrary.recyclerview.objects.ImageIntDataMap
import com.jallebex.twirrylibrary.recyclerview.objects.RecyclerViewDataMaps
import com.jallebex.twirrylibrary.recyclerview.objects.SearchViewer
import com.jallebex.twirrylibrary.recyclerview.objects.TextIntDataMap

import org.json.JSONArray

/**
 * Everything one list needs: the rows, the row layout, which view shows which key, and the
 * events. The view holder and the Adapter read it; the androidx RecyclerView only shows it.
 */
class RecyclerView(var context: Context) {

    var unit_layout: Int = 0
    var isUnit_layout_clickable: Boolean = false
    var textIntDataMapList: MutableList<TextIntDataMap> = mutableListOf()
    var imageIntDataMapList: MutableList<ImageIntDataMap> = mutableListOf()
    var recyclerViewDataMapsList: MutableList<RecyclerViewDataMaps> = mutableListOf()
    /**
     * After attach this holds only the rows passing the search; click handlers read a row from it
     * by adapter position.
     */
    var jsonArray: JSONArray = JSONArray()
    // 0 shows every row.
    var showLimit: Int = 0
    // Set only when a search view follows the list.
    var searchViewer: SearchViewer? = null
    /**
     * Row clicks read this, so it must be set before any row is clicked, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var event: Event

}
