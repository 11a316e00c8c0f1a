// Stand-in for com.akexorcist.googledirection.constant.TransportMode (Google Direction Library).
package com.akexorcist.googledirection.constant

object TransportMode {
    const val DRIVING = "driving"
}
