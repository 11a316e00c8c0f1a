/*
 * Adapts a JSON array held by the library's own RecyclerView data object to an androidx
 * RecyclerView. The constructor can trim that array to a show limit, and item count and binding
 * then read it by position. Binding fills each holder's text views, image views and nested
 * recycler views from mapping lists on the data object, pairing mapping index i with view index i
 * and following "=>"-separated key paths into nested objects. A data error is logged for the view
 * it affects, so the remaining views still get bound. Finally the row is stored as the item view's
 * tag and the data object's event is told about the bind.
 */
package com.jallebex.twirrylibrary.recyclerview.doers

import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.koushikdutta.ion.Ion
import com.jallebex.twirrylibrary.R
import com.jallebex.twirrylibrary.ini.Constant
import com.jallebex.twirrylibrary.recyclerview.data.RecyclerView

import org.json.JSONArray
import org.json.JSONException

class Adapter(recyclerView: RecyclerView) :
        androidx.recyclerview.widget.RecyclerView.Adapter<AdapterViewHolder>() {

    /**
     * Every count and bind reads whichever data object this currently holds, so replacing it
     * changes what later binds show.
     */
    private var recyclerView: RecyclerView

    init {
        val showlimit = recyclerView.showLimit
        // A showLimit of 0 means no limit. Otherwise the first showLimit entries are copied as
        // objects: with a limit of 3, five rows keep rows 0 to 2, and two rows keep both. An entry
        // that is not an object is logged and skipped.
        if (showlimit != 0) {
            val data = recyclerView.jsonArray
            val limited = JSONArray()
            for (i in 0 until showlimit) {
                if (data.length() > i) {
                    try {
                        limited.put(data.getJSONObject(i))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            // The trimmed array is written back into the passed object itself, so anything else
            // holding that object also sees the shorter array.
            recyclerView.jsonArray = limited
        }
        this.recyclerView = recyclerView
    }

    /**
     * Nothing here sends a change notification to the RecyclerView.
     */
    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    /**
     * Every item inflates the same unit_layout, whatever the viewType. The holder also receives
     * the data object.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterViewHolder {
        val viewHolder = AdapterViewHolder(
                LayoutInflater.from(parent.context).inflate(recyclerView.unit_layout, parent, false), recyclerView
        )
        return viewHolder
    }

    override fun getItemCount(): Int {
        // This counts entries after any trimming done in the constructor.
        return recyclerView.jsonArray.length()
    }


    override fun onBindViewHolder(holder: AdapterViewHolder, position: Int) {
        val textSize = holder.textViewList.size
        val imageSize = holder.imageViewList.size
        // All text views are cleared first, so a recycled view whose mapping fails below shows
        // nothing instead of an older item's text.
        for (i in 0 until textSize) {
            holder.textViewList[i].text = ""
        }
        for (i in 0 until textSize) {
            // Text view i uses mapping i, so the mapping list must be at least as long as the
            // holder's text view list.
            val textIntDataMap = recyclerView.textIntDataMapList[i]

            var builder = SpannableStringBuilder()
            var key = textIntDataMap.mapDataName
            // A leading "+" marks append mode and is removed before the key is read.
            var append = key.startsWith("+").also {
                if (it) {
                    key = key.drop(1)
                }
            }

            var value = ""

            try {
                if (key == "") {
                    // An empty key reads the element at this position as a string, for arrays of
                    // plain values.
                    value = recyclerView.jsonArray.getString(position)
                    builder.append(value)
                }else{
                // A braced key is shown as literal text: "{Hello}" displays Hello.
                if (key.startsWith("{") and key.endsWith("}")) {
                    value = key.drop(1)
                    value = value.dropLast(1)
                    builder.append(value)
                } else {
                    var row = recyclerView.jsonArray.getJSONObject(position)
                    // For a path such as "user=>name", row becomes row.getJSONObject("user") and
                    // key becomes "name". A key with one part leaves row unchanged.
                    val keys = key.split("=>").toTypedArray()
                    loop@ for (ki in 0 until keys.count()) {
                        if (ki + 1 != keys.count()) {
                            row = row.getJSONObject(keys[ki])
                        } else {
                            key = keys[ki]
                            break@loop
                        }
                    }
                    var searchViewer = recyclerView.searchViewer
                    if (searchViewer != null) {
                        // searchKeys is a "|"-separated list. With "name|city", a "name" field
                        // gets the builder that highlightString returns for the current query and
                        // search color, while an "email" field is shown as plain text.
                        if (searchViewer.searchKeys.split("|").contains(key)) {
                            value = row.getString(key)

                            builder = Constant.HelperFunctions.highlightString(
                                    value,
                                    searchViewer.searchView.query.toString(),
                                    searchViewer.searchColor
                            )
                        } else {
                            value = row.getString(key)
                            builder.append(value)
                        }
                    } else {
                        value = row.getString(key)
                        builder.append(value)
                    }
                }
                }

                // In append mode the new text is placed after the view's current text instead of
                // replacing it.
                if (append) {
                    val pre = holder.textViewList[i].text
                    builder = SpannableStringBuilder(pre).append(builder)
                }
                holder.textViewList[i].text = builder

            } catch (e: JSONException) {
                // A missing field or a wrong type leaves this view empty and moves on to the next
                // text view.
                e.printStackTrace()
            }
        }

        // The JSONException is returned instead of thrown, so the loop below logs it and still
        // binds the other images.
        fun bindImage(i: Int): JSONException? {
            try {
                // A null mapping leaves this image view untouched.
                if (recyclerView.imageIntDataMapList[i].mapDataName == null) {
                    return null
                }
                var row = recyclerView.jsonArray.getJSONObject(position)
                var key = recyclerView.imageIntDataMapList[i].mapDataName
                // Image paths separate nested objects with "{}", for example "user{}photo".
                val keys = key.split("{}").toTypedArray()
                loop@ for (ki in 0 until keys.count()) {
                    if (ki + 1 != keys.count()) {
                        row = row.getJSONObject(keys[ki])
                    } else {
                        key = keys[ki]
                        break@loop
                    }
                }
                // For the resource form "=>|drawable|icon", removing "=>" and splitting on "|"
                // gives ["", "drawable", "icon"]. keys[1] is the resource type and keys[2] names
                // the row field that holds the resource name.
                if (key.startsWith("=>|")) {
                    var e: Exception? = null
                    var drawable: Drawable? = null
                    try {

                        val keys = key.replace("=>", "").split("|").toTypedArray()
                        val resourceType = keys[1]
                        val resourceName = row.getString(keys[2])

                        Log.e(
                            "Jallebex",
                            "from:" + keys[1] + " name:" + resourceName + " all:" + keys.count()
                        )
                        // getIdentifier returns 0 when nothing matches. getDrawable then throws,
                        // the exception is caught below, and the placeholder stays.
                        var resId = recyclerView.context.getResources().getIdentifier(
                                resourceName,
                                resourceType,
                                recyclerView.context.getPackageName()
                        )
                        // placeholder shown when the named resource cannot be loaded
                        drawable = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_photo_missing_black_24dp)
                        try {
                            drawable =
                                    ContextCompat.getDrawable(recyclerView.context, resId)
                        } catch (e1: Exception) {

                            e1.printStackTrace()
                            // A null message is replaced with "Unknown" so the log line has text.
                            if (e1.message == null) {
                                e = Exception("Unknown")
                            } else {
                                e = e1
                            }
                        }
                    } catch (e0: JSONException) {
                        return e0
                    }
                    if (e != null) {
                        try {
                            Log.e("Jallebex Error", e.message)
                        } catch (se: JSONException) {
                            return se
                        }
                    }


                    try {
                        holder.imageViewList[i].setImageDrawable(drawable)
                    } catch (e: JSONException) {
                        return e
                    }

                    return null
                }


                // Any other key is read as an image location and loaded by Ion in the background.
                // Ion clears the view at once and sets the bitmap only if the load succeeds and
                // the view, perhaps recycled, still waits for it.
                val value: String
                try {
                    value = row.getString(key)
                } catch (e: JSONException) {
                    return e
                }
                try {
                    val view: ImageView = holder.imageViewList[i]
                    Ion.with(recyclerView.context)
                            .load(value)
                            .intoImageView(view)
                } catch (e: JSONException) {
                    return e
                }
                return null
            } catch (e: JSONException) {
                return e;
            }
        }

        // Image view i is bound with image mapping i.
        for (i in 0 until imageSize) {
            val e = bindImage(i)
            if (e != null) {
                e.printStackTrace()
                var error = e.message
                // An exception without a message is logged as "Unknown".
                if (e.message == null) {
                    error = "Unknown"
                }
                Log.e("Jallebex Error", error!!)
            }
        }

        val recyclerSize = holder.recyclerViewList.size
        for (i in 0 until recyclerSize) {

            try {
                var row = recyclerView.jsonArray.getJSONObject(position)
                val dataMap = recyclerView.recyclerViewDataMapsList[i]
                var name = dataMap.arrayName
                // arrayName uses the same "=>" path as text keys, and its last part names the
                // array inside the row.
                val keys = name.split("=>").toTypedArray()
                loop@ for (ki in 0 until keys.count()) {
                    if (ki + 1 != keys.count()) {
                        row = row.getJSONObject(keys[ki])
                    } else {
                        name = keys[ki]
                        break@loop
                    }
                }

                // The nested array and the nested view are handed to the RecyclerView object of
                // that mapping.
                dataMap.jallebexRecyclerView.fireCompletion(
                        row.getJSONArray(name),
                        holder.recyclerViewList[i]
                )

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // The tag holds the row object, or the string element for arrays of plain values, so later
        // code can read the bound data from the view.
        try {
            holder.itemView.tag = recyclerView.jsonArray.getJSONObject(position)
        } catch (e: JSONException) {
            try {
                holder.itemView.tag = recyclerView.jsonArray.getString(position)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        // This is called after all views are bound, so the listener sees the finished item view.
        recyclerView.event.onBindItem(holder.itemView, position)

    }
}
