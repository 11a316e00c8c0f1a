// Stand-in for com.schibstedspain.leku.LocationPickerActivity (Leku location picker; the real one needs
// Google Maps and Google's geocoder): a plain screen starting at the given location where the user types
// an address and the coordinates. "Done" (and Back, with shouldReturnOkOnBackPressed) answers RESULT_OK
// with the extras "latitude" and "longitude" (Double) and "location_address" (String).
// Its views are made in code and carry the tags "location_address", "latitude", "longitude" and "done".
package com.schibstedspain.leku

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng

class LocationPickerActivity : Activity() {
    private lateinit var address: EditText
    private lateinit var latitude: EditText
    private lateinit var longitude: EditText
    private var start = LatLng(0.0, 0.0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without withLocation, Leku centres on the device's current location; this starts at 0,0.
        start = LatLng(intent.getDoubleExtra(LATITUDE, 0.0), intent.getDoubleExtra(LONGITUDE, 0.0))
        val coordinates = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
            InputType.TYPE_NUMBER_FLAG_SIGNED
        address = field(LOCATION_ADDRESS, "Address", InputType.TYPE_CLASS_TEXT)
        latitude = field(LATITUDE, "Latitude", coordinates).apply { setText(start.latitude.toString()) }
        longitude = field(LONGITUDE, "Longitude", coordinates).apply { setText(start.longitude.toString()) }
        val done = Button(this).apply {
            text = "Done"
            tag = "done"
            setOnClickListener { answer(false) }
        }
        val padding = (16 * resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(this@LocationPickerActivity).apply { text = "Enter the address and its coordinates" })
            addView(address)
            addView(latitude)
            addView(longitude)
            addView(done)
        })
    }

    private fun field(name: String, hint: String, type: Int) = EditText(this).apply {
        tag = name
        this.hint = hint
        inputType = type
    }

    /** Answers the entries; on Back, coordinates that don't parse fall back to the start location. */
    private fun answer(backPressed: Boolean) {
        var lat = latitude.text.toString().trim().toDoubleOrNull()
        var lng = longitude.text.toString().trim().toDoubleOrNull()
        if (!backPressed) {
            if (lat == null) latitude.error = "Enter a number"
            if (lng == null) longitude.error = "Enter a number"
            if (lat == null || lng == null) return
        }
        lat = lat ?: start.latitude
        lng = lng ?: start.longitude
        // Leku also answers a zip code and an Address; this answers only the coordinates and the
        // typed address.
        val result = Intent()
        result.putExtra(LATITUDE, lat)
        result.putExtra(LONGITUDE, lng)
        result.putExtra(LOCATION_ADDRESS, address.text.toString())
        setResult(RESULT_OK, result)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (intent.getBooleanExtra(RETURN_OK_ON_BACK, false)) answer(true) else super.onBackPressed()
    }

    class Builder {
        private var location: LatLng? = null
        private var returnOkOnBack = false

        /** Not used: the stand-in asks no geocoder. */
        fun withGeolocApiKey(apiKey: String): Builder = this

        fun shouldReturnOkOnBackPressed(): Builder {
            returnOkOnBack = true
            return this
        }

        fun withLocation(latLng: LatLng): Builder {
            location = latLng
            return this
        }

        /** Not used: the stand-in has no place search. */
        fun withGooglePlacesEnabled(): Builder = this

        fun build(context: Context): Intent {
            val intent = Intent(context, LocationPickerActivity::class.java)
            location?.let {
                intent.putExtra(LATITUDE, it.latitude)
                intent.putExtra(LONGITUDE, it.longitude)
            }
            intent.putExtra(RETURN_OK_ON_BACK, returnOkOnBack)
            return intent
        }
    }

    internal companion object {
        const val LATITUDE = "latitude"
        const val LONGITUDE = "longitude"
        const val LOCATION_ADDRESS = "location_address"
        const val RETURN_OK_ON_BACK = "back_pressed_return_ok"
    }
}
