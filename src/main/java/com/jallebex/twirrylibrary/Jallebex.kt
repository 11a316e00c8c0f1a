/*
 * Gathers list settings into one shared RecyclerView data object through chained calls, each of
 * which changes that object and returns the same builder. getEvents then hands the object to
 * JallebexRecyclerView, attaches it to the chosen view and calls followSearch. The setters may
 * come in any order, but a view must be given through intoRecyclerView before getEvents.
 */
package com.jallebex.twirrylibrary

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable

import androidx.appcompat.widget.SearchView

import com.jallebex.twirrylibrary.recyclerview.data.RecyclerView
import com.jallebex.twirrylibrary.recyclerview.doers.JallebexRecyclerView
import com.jallebex.twirrylibrary.recyclerview.finalizers.Event
import com.jallebex.twirrylibrary.recyclerview.objects.ImageIntDataMap
import com.jallebex.twirrylibrary.recyclerview.objects.SearchViewer
import com.jallebex.twirrylibrary.recyclerview.objects.TextIntDataMap
import com.jallebex.twirrylibrary.utils.Utils

import org.json.JSONArray

/**
 * Builds a list step by step: Jallebex.setContext(context).load(rows).setSingleLayout(layout)
 * .dataMapTextView(id, key)....intoRecyclerView(view).getEvents(event).
 */
class Jallebex private constructor(private val context: Context) {

    val utils = Utils()

    private val recyclerView = RecyclerView(context)
    /**
     * It is lateinit and read by getEvents, so calling getEvents before either intoRecyclerView
     * overload throws UninitializedPropertyAccessException.
     */
    private lateinit var view: androidx.recyclerview.widget.RecyclerView

    companion object {
        @JvmStatic
        fun setContext(context: Context): Jallebex {
            return Jallebex(context)
        }
    }

    fun load(data: JSONArray): Jallebex {
        recyclerView.jsonArray = data
        return this
    }

    /**
     * rowClickable gives the whole row click and long-click events.
     */
    fun setSingleLayout(layout: Int, rowClickable: Boolean = false): Jallebex {
        recyclerView.unit_layout = layout
        recyclerView.isUnit_layout_clickable = rowClickable
        return this
    }

    /**
     * clickable gives this text view its own click and long-click events.
     */
    fun dataMapTextView(textViewId: Int, mapDataName: String, clickable: Boolean = false): Jallebex {
        // Each call appends another mapping, so using the same id twice adds a second entry rather
        // than replacing the first.
        recyclerView.textIntDataMapList.add(TextIntDataMap(textViewId, mapDataName, clickable))
        return this
    }

    /**
     * defaultIcon and evenIfNull are taken for the callers; the Adapter does not read them.
     */
    fun dataMapImageView(
            imageViewId: Int,
            mapDataName: String? = null,
            defaultIcon: Drawable? = null,
            evenIfNull: Boolean = false
    ): Jallebex {
        recyclerView.imageIntDataMapList.add(ImageIntDataMap(imageViewId, mapDataName))
        return this
    }

    /**
     * The list goes into the view with this id in the context's activity; a non-zero limit shows
     * only the first limit rows.
     */
    fun intoRecyclerView(recyclerViewId: Int, limit: Int = 0): Jallebex {
        // The cast needs context to be an Activity; any other Context throws ClassCastException
        // here.
        return intoRecyclerView(
                (context as Activity).findViewById<androidx.recyclerview.widget.RecyclerView>(recyclerViewId),
                limit
        )
    }

    fun intoRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView, limit: Int = 0): Jallebex {
        view = recyclerView
        // Both overloads end here, so the last intoRecyclerView call before getEvents decides both
        // the view and the limit.
        this.recyclerView.showLimit = limit
        return this
    }

    /**
     * The rows follow searchView's query: only those whose searchKeys ("key1|key2") hold it are
     * shown, with each match in color ("#rrggbb").
     */
    fun addSearch(searchView: SearchView, searchKeys: String, color: String): Jallebex {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, at this
        // call rather than during a search.
        recyclerView.searchViewer = SearchViewer(searchView, searchKeys, Color.parseColor(color))
        return this
    }

    /**
     * Sets the events and builds the Adapter on the view given to intoRecyclerView.
     */
    fun getEvents(event: Event): JallebexRecyclerView {
        recyclerView.event = event
        // event is set first, so it is already in the data object when attach builds the Adapter.
        val jallebexRecyclerView = JallebexRecyclerView(recyclerView).attach(view)
        jallebexRecyclerView.followSearch()
        return jallebexRecyclerView
    }
}
