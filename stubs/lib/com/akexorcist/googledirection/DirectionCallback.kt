// Stand-in for com.akexorcist.googledirection.DirectionCallback (Google Direction Library): hears the
// result of GoogleDirection's request.
package com.akexorcist.googledirection

import com.akexorcist.googledirection.model.Direction

interface DirectionCallback {
    fun onDirectionSuccess(direction: Direction, rawBody: String)
    fun onDirectionFailure(t: Throwable)
}
