package com.jallebex.twirrylibrary.recyclerview.objects

/**
 * Binds the text view textViewId to the row key mapDataName (key forms are read by the Adapter).
 */
class TextIntDataMap(
        val textViewId: Int,
        val mapDataName: String,
        val isSetClickableEvents: Boolean = false
)
