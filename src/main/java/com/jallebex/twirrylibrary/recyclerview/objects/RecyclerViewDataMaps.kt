package com.jallebex.twirrylibrary.recyclerview.objects

import com.jallebex.twirrylibrary.recyclerview.doers.JallebexRecyclerView

/**
 * A nested list: the view recyclerViewId in each row shows the row's array arrayName ("a=>b"
 * path), laid out as jallebexRecyclerView is.
 */
class RecyclerViewDataMaps(
        val recyclerViewId: Int,
        val arrayName: String,
        val jallebexRecyclerView: JallebexRecyclerView
)
