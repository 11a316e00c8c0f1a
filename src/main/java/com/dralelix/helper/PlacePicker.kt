/*
 * Opens a Leku location picker as soon as the activity is created and turns the picked place into
 * a JSON result for the caller. onCreate calls initialize, which starts the picker with mapCode.
 * onActivityResult then reads the address and coordinates, sets RESULT_OK with the JSON in the map
 * extra, and finishes in every case. Without a usable pick, the caller gets the default
 * RESULT_CANCELED.
 */
package com.dralelix.helper

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.model.LatLng
import com.dralelix.R
import com.schibstedspain.leku.LocationPickerActivity
import com.sucho.placepicker.MapType
import org.json.JSONObject

class PlacePicker : AppCompatActivity() {

    /**
     * Request code that ties the picker's answer to onActivityResult.
     */
    private val mapCode = 1000
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_picker)
        // Throws if the theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        initialize()
    }

    private fun initialize() {
        startActivityForResult(lekuIntent(), mapCode)
    }

    private fun lekuIntent(): Intent {

        // Back returns OK, so the result is still read; the map opens at a fixed start point with
        // Places search enabled.
        return LocationPickerActivity.Builder()
            .withGeolocApiKey(getString(R.string.g_api_key))
            .shouldReturnOkOnBackPressed()
            .withLocation(LatLng(-1.28333, 36.81667))
            .withGooglePlacesEnabled()
            .build(applicationContext)
    }

    /**
     * Builds a coordinates-only picker intent styled with the app's colours and with the search
     * bar turned off.
     */
    private fun placePickerIntent(): Intent {

        return com.sucho.placepicker.PlacePicker.IntentBuilder()
            .showLatLong(true)
            .setMapZoom(12f)
            .setAddressRequired(true)
            .hideMarkerShadow(true)
            .setMarkerImageImageColor(R.color.colorPrimary)
            .setFabColor(R.color.accent_black)
            .setPrimaryTextColor(R.color.accent_black)
            .setSecondaryTextColor(R.color.accent_black)
            .setBottomViewColor(R.color.accent_black)
            .setMapType(MapType.NORMAL)
            .setPlaceSearchBar(false, getString(R.string.g_api_key))
            .onlyCoordinates(true)
            .hideLocationButton(true)
            .disableMarkerAnimation(true)
            .build(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == mapCode && resultCode == Activity.RESULT_OK) {
            // Back can answer OK with no address: that picks nothing, as a cancel does
            if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("location_address") != null) {
                Log.e("RESULT****","OK")

                val address = data.getStringExtra("location_address")!!
                // The address is split on commas without trimming: "A Street, B Town, C Land"
                // gives physical_address "A Street" and country " C Land" with its leading space.
                // An address with no comma fills both fields with the whole address.
                val parts = address.split(",")

                val place = JSONObject()

                // Coordinates are kept as strings, and each becomes 0.0 when its extra is absent.
                val lat = data.getDoubleExtra("latitude", .0).toString()
                val lng = data.getDoubleExtra("longitude", .0).toString()
                place.put("location", JSONObject().put("latitude", lat).put("longitude", lng))
                place.put("physical_address", parts.first())
                place.put("city", "city " + data.getStringExtra("location_address"))
                place.put("name", "~ " + data.getStringExtra("location_address"))
                place.put("country", parts.last())

                val result = Intent()
                result.putExtra("map", place.toString())
                setResult(Activity.RESULT_OK, result)

                Log.e("e___", place.toString(2))
            }
        }
        // The activity finishes for any request code or result.
        finish()
    }
}
