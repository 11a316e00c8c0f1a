/*
 * Connects one list's settings to an androidx RecyclerView. It keeps the unfiltered rows in data
 * and writes only the rows passing the search into the settings' jsonArray, which the Adapter
 * reads. attach must run first, because setNewLoad and the search listener both use the adapter it
 * creates. After that, followSearch filters data again on each query change. fireCompletion builds
 * a separate list for a nested view from a copy of these settings.
 */
package com.jallebex.twirrylibrary.recyclerview.doers

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager

import com.jallebex.twirrylibrary.recyclerview.data.RecyclerView

import org.json.JSONArray

/**
 * A list built by Jallebex. It keeps the rows as last loaded; when a search is set the Adapter
 * only sees the rows whose search keys hold the query.
 */
class JallebexRecyclerView(private val recyclerView: RecyclerView) {

    /**
     * Taken before attach overwrites jsonArray with search results, so every later search starts
     * again from the full rows.
     */
    private var data: JSONArray = recyclerView.jsonArray
    private lateinit var adapter: Adapter

    /**
     * Builds the Adapter on view. A LinearLayoutManager is set only when view has none.
     */
    internal fun attach(view: androidx.recyclerview.widget.RecyclerView): JallebexRecyclerView {
        recyclerView.jsonArray = search(data)
        adapter = Adapter(recyclerView)
        if (view.layoutManager == null) {
            view.layoutManager = LinearLayoutManager(recyclerView.context)
        }
        view.adapter = adapter
        return this
    }

    /**
     * Narrows the rows again each time the search view's query changes.
     */
    internal fun followSearch() {
        recyclerView.searchViewer?.searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves the submit to the search view's own handling; the list
                // already follows every text change.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // The kept data is filtered, not the rows on screen, so deleting letters from the
                // query brings rows back.
                setNewLoad(data).notifyDataSetChanged()
                return true
            }
        })
    }

    /**
     * Hands the Adapter new rows (the array itself when no query narrows it) and returns the
     * Adapter, for the caller to notify. showLimit is not applied again.
     */
    fun setNewLoad(data: JSONArray): Adapter {
        this.data = data
        // search reads the query as it is now, so rows that arrive while a query is typed are
        // narrowed at once.
        recyclerView.jsonArray = search(data)
        adapter.setRecyclerView(recyclerView)
        return adapter
    }

    /**
     * Shows array in the nested view, with this list's layout, data maps, search and events.
     */
    fun fireCompletion(array: JSONArray, recyclerView: androidx.recyclerview.widget.RecyclerView) {
        val nested = RecyclerView(this.recyclerView.context)
        nested.unit_layout = this.recyclerView.unit_layout
        nested.isUnit_layout_clickable = this.recyclerView.isUnit_layout_clickable
        // The nested list shares these lists and the same searchViewer, so the query in force at
        // attach time also narrows the nested rows.
        nested.textIntDataMapList = this.recyclerView.textIntDataMapList
        nested.imageIntDataMapList = this.recyclerView.imageIntDataMapList
        nested.recyclerViewDataMapsList = this.recyclerView.recyclerViewDataMapsList
        nested.showLimit = this.recyclerView.showLimit
        nested.searchViewer = this.recyclerView.searchViewer
        nested.event = this.recyclerView.event
        nested.jsonArray = array
        // A new JallebexRecyclerView and Adapter are made on each call and not kept, and
        // followSearch is never called for them, so later query changes do not narrow the nested
        // list.
        JallebexRecyclerView(nested).attach(recyclerView)
    }

    /**
     * The rows whose "|"-separated search keys contain the query, ignoring case; all rows when
     * there is no search or the query is empty.
     */
    private fun search(data: JSONArray): JSONArray {
        val searchViewer = recyclerView.searchViewer ?: return data
        val query = searchViewer.searchView.query.toString()
        if (query.isEmpty()) {
            return data
        }
        // Example: with searchKeys "name|town" and query "VER", {"name":"River sand"} is kept; a
        // missing town reads as "" and simply does not match.
        val keys = searchViewer.searchKeys.split("|")
        val found = JSONArray()
        for (i in 0 until data.length()) {
            // Rows that are not JSON objects, such as plain strings, are dropped whenever a query
            // is set.
            val row = data.optJSONObject(i) ?: continue
            if (keys.any { row.optString(it).contains(query, true) }) {
                found.put(row)
            }
        }
        return found
    }
}
