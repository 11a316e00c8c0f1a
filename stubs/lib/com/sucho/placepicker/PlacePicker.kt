// Stand-in for com.sucho.placepicker.PlacePicker (PlacePicker by sucho; the real one needs Google Maps):
// IntentBuilder builds an Intent for the plain place-entry screen of the Leku stand-in
// (com.schibstedspain.leku.LocationPickerActivity), which answers "latitude", "longitude" and
// "location_address". The styling options are accepted; the plain screen has no map to style.
package com.sucho.placepicker

import android.app.Activity
import android.content.Intent
import com.schibstedspain.leku.LocationPickerActivity

/**
 * Each setter ignores its argument and returns the same builder, unlike the library's
 * IntentBuilder, which passes every option on to its picker screen.
 */
class PlacePicker {
    class IntentBuilder {
        fun showLatLong(show: Boolean): IntentBuilder = this
        fun setMapZoom(zoom: Float): IntentBuilder = this
        fun setAddressRequired(required: Boolean): IntentBuilder = this
        fun hideMarkerShadow(hide: Boolean): IntentBuilder = this
        fun setMarkerImageImageColor(color: Int): IntentBuilder = this
        fun setFabColor(color: Int): IntentBuilder = this
        fun setPrimaryTextColor(color: Int): IntentBuilder = this
        fun setSecondaryTextColor(color: Int): IntentBuilder = this
        fun setBottomViewColor(color: Int): IntentBuilder = this
        fun setMapType(mapType: MapType): IntentBuilder = this
        fun setPlaceSearchBar(enabled: Boolean, apiKey: String): IntentBuilder = this
        fun onlyCoordinates(onlyCoordinates: Boolean): IntentBuilder = this
        fun hideLocationButton(hide: Boolean): IntentBuilder = this
        fun disableMarkerAnimation(disable: Boolean): IntentBuilder = this

        fun build(activity: Activity): Intent = LocationPickerActivity.Builder().build(activity)
    }
}
