// Stand-in for com.akexorcist.googledirection.GoogleDirection (Google Direction Library; the real one asks
// Google's directions server): the route is computed here from the two points, a straight line of evenly
// spaced points from origin to destination with their bounds, and handed to the callback on the main
// thread. The server key and the transport mode are not used.
package com.akexorcist.googledirection

import android.os.Handler
import android.os.Looper
import com.akexorcist.googledirection.model.Bound
import com.akexorcist.googledirection.model.Coordination
import com.akexorcist.googledirection.model.Direction
import com.akexorcist.googledirection.model.Leg
import com.akexorcist.googledirection.model.Route
import com.google.android.gms.maps.model.LatLng

object GoogleDirection {
    @JvmStatic
    fun withServerKey(apiKey: String): Request = Request()

    class Request internal constructor() {
        private var origin: LatLng? = null
        private var destination: LatLng? = null

        fun from(origin: LatLng): Request {
            this.origin = origin
            return this
        }

        fun to(destination: LatLng): Request {
            this.destination = destination
            return this
        }

        fun transportMode(transportMode: String): Request = this

        fun execute(callback: DirectionCallback) {
            val from = origin
            val to = destination
            Handler(Looper.getMainLooper()).post {
                if (from == null || to == null) {
                    callback.onDirectionFailure(IllegalStateException("origin and destination are required"))
                } else {
                    // Here rawBody is always this fixed text, whereas the library hands over the
                    // directions server's full JSON reply.
                    callback.onDirectionSuccess(Direction(true, listOf(route(from, to))), "{\"status\":\"OK\"}")
                }
            }
        }

        private fun route(from: LatLng, to: LatLng): Route {
            val points = ArrayList<LatLng>()
            for (i in 0..SEGMENTS) {
                val f = i.toDouble() / SEGMENTS
                points.add(LatLng(from.latitude + (to.latitude - from.latitude) * f,
                    from.longitude + (to.longitude - from.longitude) * f))
            }
            val bound = Bound(
                Coordination(LatLng(minOf(from.latitude, to.latitude), minOf(from.longitude, to.longitude))),
                Coordination(LatLng(maxOf(from.latitude, to.latitude), maxOf(from.longitude, to.longitude)))
            )
            return Route(listOf(Leg(points)), bound)
        }
    }

    private const val SEGMENTS = 50
}
