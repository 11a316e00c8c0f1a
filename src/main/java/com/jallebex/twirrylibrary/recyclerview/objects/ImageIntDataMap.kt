package com.jallebex.twirrylibrary.recyclerview.objects

import java.util.Objects

/**
 * Binds the image view imageViewId to the row key mapDataName.
 */
class ImageIntDataMap(
        val imageViewId: Int,
        mapDataName: String?,
        val isSetClickableEvents: Boolean = false
) {
    // Kept as a platform type: the Adapter checks it against null and then splits it without "?.",
    // and a map made without a name leaves its image view untouched.
    val mapDataName = Objects.toString(mapDataName, null)
}
