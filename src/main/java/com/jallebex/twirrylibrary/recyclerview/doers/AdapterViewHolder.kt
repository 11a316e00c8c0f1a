/*
 * Once per row view, finds the text, image and nested list views named by the list's data maps. It
 * keeps them in lists parallel to those maps, so binding code can pair each view with its map by
 * index. It also routes clicks and long clicks, on the whole row or on single mapped views, to the
 * list's Event. Before each call it tags the clicked view with that row's JSON, so the handler can
 * read the row straight from the view.
 */
package com.jallebex.twirrylibrary.recyclerview.doers

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.jallebex.twirrylibrary.recyclerview.data.RecyclerView

import org.json.JSONException

/**
 * View holder for one row; its view lists are filled in the same order as the matching data-map
 * lists, so index i in a view list belongs to index i in its map list.
 */
class AdapterViewHolder(
        jallebexItemView: View,
        private val recyclerView: RecyclerView
) : androidx.recyclerview.widget.RecyclerView.ViewHolder(jallebexItemView), View.OnClickListener,
    View.OnLongClickListener {

    var textViewList: MutableList<TextView> = mutableListOf()
    var imageViewList: MutableList<AppCompatImageView> = mutableListOf()
    var recyclerViewList: MutableList<androidx.recyclerview.widget.RecyclerView> = mutableListOf()

    init {
        // The whole row gets listeners only when the layout is marked clickable; single child
        // views can still opt in through their own data map.
        if (recyclerView.isUnit_layout_clickable) {
            jallebexItemView.setOnClickListener(this)
            jallebexItemView.setOnLongClickListener(this)
        }
        // The sizes are read once, so maps added to the lists after this holder is made get no
        // view in it.
        val textSize = recyclerView.textIntDataMapList.size
        val imageSize = recyclerView.imageIntDataMapList.size
        val recyclerSize = recyclerView.recyclerViewDataMapsList.size
        for (i in 0 until textSize) {
            val textIntDataMap = recyclerView.textIntDataMapList[i]
            jallebexItemView.findViewById<TextView>(textIntDataMap.textViewId)
                    .also {
                        textViewList.add(it)
                        // This one holder is the listener for every view it wires, so a handler
                        // can tell the views apart only by the view it is passed.
                        if (textIntDataMap.isSetClickableEvents) {
                            it.setOnClickListener(this)
                            it.setOnLongClickListener(this)
                        }
                    }
        }
        for (i in 0 until imageSize) {
            val imageIntDataMap = recyclerView.imageIntDataMapList[i]
            jallebexItemView.findViewById<AppCompatImageView>(imageIntDataMap.imageViewId)
                    .also {
                        imageViewList.add(it)
                        if (imageIntDataMap.isSetClickableEvents) {
                            it.setOnClickListener(this)
                            it.setOnLongClickListener(this)
                        }
                    }
        }
        for (i in 0 until recyclerSize) {
            val recyclerViewDataMaps = recyclerView.recyclerViewDataMapsList[i]
            jallebexItemView.findViewById<androidx.recyclerview.widget.RecyclerView>(recyclerViewDataMaps.recyclerViewId)
                    .also {
                        recyclerViewList.add(it)
                    }
        }
    }

    /**
     * Returning true consumes the long press, so onClick is not also fired for it.
     */
    override fun onLongClick(view: View): Boolean {
        tagWithRow(view)
        // adapterPosition is RecyclerView.NO_POSITION (-1) while the row is being changed. Both
        // tag reads then fail, the tag keeps its old value, and the event still gets -1.
        recyclerView.event.onLongClick(view, adapterPosition)
        return true
    }

    override fun onClick(view: View) {
        tagWithRow(view)
        recyclerView.event.onClick(view, adapterPosition)
    }

    /**
     * Tags the view with this row's element, as an object or, for arrays of plain strings, as a
     * string; if both fail, the error is dropped and the view keeps its previous tag.
     */
    private fun tagWithRow(view: View) {
        try {
            // Example: with rows [{"id":1},{"id":2}], a click on the second row tags the view with
            // {"id":2}. With ["a","b"], getJSONObject throws and the tag becomes "b".
            view.tag = recyclerView.jsonArray.getJSONObject(adapterPosition)
        } catch (e: JSONException) {
            try {
                // getString also turns numbers and booleans into text, so a row holding 3 is
                // tagged with "3".
                view.tag = recyclerView.jsonArray.getString(adapterPosition)
            } catch (e: Exception) {
            }
        }
    }

}
