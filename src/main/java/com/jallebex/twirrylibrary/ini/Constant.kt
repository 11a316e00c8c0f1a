/*
 * Builds a copy of a text with every case-insensitive match of a query coloured, as spans ready
 * for a TextView.
 */
package com.jallebex.twirrylibrary.ini

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan

class Constant {

    object HelperFunctions {

        /**
         * The text with every match of query (ignoring case) coloured; an empty query colours
         * nothing.
         */
        fun highlightString(text: String, query: String, color: Int): SpannableStringBuilder {
            val builder = SpannableStringBuilder(text)
            if (query.isEmpty()) {
                return builder
            }
            var start = text.indexOf(query, 0, true)
            while (start >= 0) {
                builder.setSpan(
                        ForegroundColorSpan(color),
                        start,
                        start + query.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The next search starts at the end of the last match, so matches never overlap:
                // in "aaa" the query "aa" colours only the first two letters.
                start = text.indexOf(query, start + query.length, true)
            }
            return builder
        }
    }
}
