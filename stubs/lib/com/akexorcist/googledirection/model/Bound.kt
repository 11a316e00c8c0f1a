// Stand-in for com.akexorcist.googledirection.model.Bound (Google Direction Library): the south-west and
// north-east corners of a route.
package com.akexorcist.googledirection.model

class Bound internal constructor(val southwestCoordination: Coordination, val northeastCoordination: Coordination)
