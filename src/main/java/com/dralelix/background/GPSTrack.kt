/*
 * Keeps a location feed alive in the foreground. onStartCommand must run first: it posts the
 * ongoing notification, reads the tracking path and registers both providers at a five-second
 * interval. onLocationChanged then forwards each fix and appends it to Firestore, and onDestroy
 * unregisters. trackOrder is the only state the callbacks share, and it is set before any update
 * is requested.
 */
package com.dralelix.background

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.google.firebase.firestore.FirebaseFirestore
import com.dralelix.R
import com.dralelix.ini.Constant

/**
 * Foreground service started by the Dashboard while the driver's load is selling or delivering.
 * Every location fix goes to the screen listening on Constant.App.locationUpdate and to
 * tracking/<track_order>/coordinates for the client's map.
 */
class GPSTrack : Service(), LocationListener {

    /**
     * Used both to create the channel and to build the notification; on API 26 and later the two
     * must match for the notification to show.
     */
    private val channelId = "gps_track"
    /**
     * Passed to startForeground; a later start with the same id replaces the notification rather
     * than adding a second one.
     */
    private val notificationId = 4004
    /**
     * Document id under tracking; onStartCommand overwrites it before any update is registered.
     */
    private var trackOrder = "0000"
    private var locationManager: LocationManager? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Each start posts the notification, re-reads the path and registers again. START_STICKY lets
     * the system recreate the service after killing it, calling this again with a null intent,
     * which the code never reads.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(notificationId, notification())

        // The Dashboard stores the path under track_order just before starting the service.
        trackOrder = Constant.App.getData(this, "track_order")

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        requestUpdates(LocationManager.GPS_PROVIDER)
        requestUpdates(LocationManager.NETWORK_PROVIDER)
        return START_STICKY
    }

    private fun notification(): android.app.Notification {
        // Notification channels exist only from API 26; creating one that already exists changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(channelId, "Location tracking", NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_account_black_24dp)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Sharing your location")
            .setOngoing(true)
            .build()
    }

    /**
     * Asks for a fix every 5000 ms with no minimum distance, so updates come by time alone; a
     * disabled provider is skipped, not waited for.
     */
    private fun requestUpdates(provider: String) {
        try {
            // Registering the same listener again only replaces its earlier request.
            if (locationManager!!.isProviderEnabled(provider)) {
                locationManager!!.requestLocationUpdates(provider, 5000L, 0f, this)
            }
        } catch (e: SecurityException) {
            // Location permission is not granted (yet); the Dashboard asks for it.
        } catch (e: IllegalArgumentException) {
            // The device has no such provider.
        }
    }

    /**
     * The lateinit listener is read only after isLocationUpdateInitialized, since reading it unset
     * would throw; longitude goes first, as LocationUpdate expects. Firestore's add gives each fix
     * its own auto-named document, so fixes accumulate rather than overwrite.
     */
    override fun onLocationChanged(location: Location) {
        if (Constant.App.isLocationUpdateInitialized()) {
            Constant.App.locationUpdate.onLocationChange(location.longitude, location.latitude)
        }

        // The fix's time orders the client's map
        FirebaseFirestore.getInstance().collection("tracking").document(trackOrder)
            .collection("coordinates")
            .add(mapOf("latitude" to location.latitude, "longitude" to location.longitude, "time" to location.time))
    }

    /**
     * removeUpdates drops both provider registrations, because both use this same listener.
     */
    override fun onDestroy() {
        locationManager?.removeUpdates(this)
        super.onDestroy()
    }
}
