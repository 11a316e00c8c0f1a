// Stand-in for com.akexorcist.googledirection.model.Direction (Google Direction Library): the answer to a
// directions request.
package com.akexorcist.googledirection.model

class Direction internal constructor(val isOK: Boolean, val routeList: List<Route>)
