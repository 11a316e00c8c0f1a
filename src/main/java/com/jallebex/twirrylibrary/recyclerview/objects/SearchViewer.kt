package com.jallebex.twirrylibrary.recyclerview.objects

import androidx.appcompat.widget.SearchView

/**
 * The search a list follows: searchKeys are "|"-separated row keys, and matches of the query in
 * them are shown in searchColor.
 */
class SearchViewer(
        val searchView: SearchView,
        val searchKeys: String,
        val searchColor: Int
)
