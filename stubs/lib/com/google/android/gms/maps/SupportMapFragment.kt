// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps, play-services-maps): a fragment
// (declared in a layout with <fragment android:name="com.google.android.gms.maps.SupportMapFragment">)
// whose view is the stand-in map. getMapAsync hands the map over on the main thread once the view exists.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private var mapView: MapSurface? = null
    private val waiting = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = MapSurface(requireContext())
        mapView = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val callbacks = ArrayList(waiting)
        waiting.clear()
        callbacks.forEach { post(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView = null
    }

    /**
     * Google Maps requires this call on the main thread and throws IllegalStateException
     * otherwise; this stub never checks the thread.
     */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (mapView != null) post(callback) else waiting.add(callback)
    }

    private fun post(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post {
            mapView?.let { callback.onMapReady(it.map) }
        }
    }
}
