// Stand-in for com.akexorcist.googledirection.model.Route (Google Direction Library): one route, its legs
// and the box that holds it.
package com.akexorcist.googledirection.model

class Route internal constructor(val legList: List<Leg>, val bound: Bound)
