package com.dralelix

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.akexorcist.googledirection.DirectionCallback
import com.akexorcist.googledirection.GoogleDirection
import com.akexorcist.googledirection.model.Direction
import com.akexorcist.googledirection.util.DirectionConverter
import com.amalbit.trail.Route
import com.amalbit.trail.RouteOverlayView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.dralelix.actions.LocationUpdate
import com.dralelix.ini.Constant
import org.json.JSONObject

class DriverDelivery : AppCompatActivity(), OnMapReadyCallback {

    //Map and delivery state
    private lateinit var mMap: GoogleMap
    private lateinit var truckMarker : MarkerOptions
    private lateinit var db: FirebaseFirestore
    private var coordinatesListener: ListenerRegistration? = null
    private lateinit var sitePosition : Marker
    private lateinit var driverPosition : Marker
    private lateinit var siteLocation : LatLng
    private lateinit var animatedRoute: Route
    private lateinit var path: PolylineOptions
    lateinit var data: JSONObject


    /**
     * create the map and add site location to the map
     * Also avoid scroll, zoom and rotate gestures
     */
    override fun onMapReady(map: GoogleMap) {
        mMap = map
        // Gestures are off so the camera stays where the route bounds place it.
        mMap.uiSettings.isScrollGesturesEnabled = false
        mMap.uiSettings.isZoomGesturesEnabled = false
        mMap.uiSettings.isRotateGesturesEnabled = false
        // siteLocation is already set, because initialize assigns it before setupMap requests the
        // map.
        sitePosition = mMap.addMarker(MarkerOptions().position(siteLocation).title("Destination"))
        // The layer needs the location permission; without it, it waits for the answer to
        // askLocationPermission.
        if (Constant.App.isPermissionGranted(this, "gps")) mMap.isMyLocationEnabled = true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 111 && this::mMap.isInitialized && Constant.App.isPermissionGranted(this, "gps")) {
            mMap.isMyLocationEnabled = true
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_delivery)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initialize()
    }

    /**
     * Collect data from the intent about destination
     * Then setup map and ask location permission if  is not granted
     */
    private fun initialize() {

        /** register a location listener that updates the driver marker */
        Constant.App.locationUpdate = object : LocationUpdate {
            override fun onLocationChange(longitude: Double, latitude: Double) {
                /** on location change, move the driver to the new location */
                runOnUiThread {
                    // runOnUiThread is used because map and marker calls must happen on the main
                    // thread, and the listener may fire from another thread.
                    moveDriverTo(LatLng(latitude, longitude))
                }
            }
        }

        // The "data" extra is required. The !! throws if it is absent, and the JSON parse throws
        // if it is malformed.
        data = JSONObject(intent.getStringExtra("data")!!)

        var site: String = data.getJSONObject("extras").getString("site_location")

        // site_location must be a "lat,lng" string, e.g. "6.45,3.39" gives latitude 6.45 and
        // longitude 3.39. A missing comma or a non-numeric part throws.
        val coordinates = site.split(",")
        val siteLat = coordinates[0].toDouble()
        val siteLng = coordinates[1].toDouble()

        siteLocation = LatLng(siteLat, siteLng)

        // Access a Cloud Firestore instance from your Activity
        db = FirebaseFirestore.getInstance()

        setupMap()
        askLocationPermission()
    }

    /**
     * If the build is at least 23, make sure permission for location is granted
     */
    private fun askLocationPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The code 111 identifies this request in the permission result.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 111)
            }
        }
    }

    /**
     * setup the map with the configuration for the marker that represent the truck
     */
    private fun setupMap() {
        //Let the fragment load the main map
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map_layout) as SupportMapFragment
        mapFragment.getMapAsync(this)
        //MakerOptions
        var icon = BitmapFactory.decodeResource(resources, R.drawable.lorry_position)
        // The icon is scaled to 80x80 px so the truck marker has a fixed size.
        icon = Bitmap.createScaledBitmap(icon, 80, 80, false)
        truckMarker = MarkerOptions()
            .title("Driver")
            .icon(BitmapDescriptorFactory.fromBitmap(icon))
    }

    /**
     * Use the best bound configuration to get the centre point
     * and zoom level that shows route comfortably
     */
    private fun setCameraWithCoordinationBounds(route: com.akexorcist.googledirection.model.Route) {
        val southwest = route.bound.southwestCoordination.coordination
        val northeast = route.bound.northeastCoordination.coordination
        val bounds = LatLngBounds(southwest, northeast)
        // A padding of 100 px keeps the route's ends away from the screen edges.
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
        animateRoute()
    }

    /** If the driver position is set, delete previous and create a new driver position*/
    private fun moveDriverTo(driverAt: LatLng, speed:String="Moving at 30km/hr" ) {
        //add driver coordinates to firebase
        val users = db.collection("deliveries")
        // Every fix adds a new document under deliveries/{track_path}/coordinates, so the full
        // trail builds up. A failure only shows a toast, and the marker still moves.
        users.document(data.getString("track_path")).collection("coordinates").add(driverAt).addOnSuccessListener {
        }.addOnFailureListener { e ->
            Constant.App.showToast("Error adding document" + e)
        }

        // A fix before the map is ready is only stored; the next one places the marker.
        if (!this::mMap.isInitialized) return
        // There is no marker before the first fix. Removing the old one keeps a single truck
        // marker on the map.
        if (this::driverPosition.isInitialized){
            driverPosition.remove()
        }
        // The same truckMarker options are reused, so each call overwrites their snippet and
        // position.
        driverPosition = mMap.addMarker(truckMarker.snippet(speed).position(driverAt))
        // Each location change also starts a new directions request, so the route is redrawn on
        // every fix.
        plot(driverAt)
    }

    /**
     * Animate the route from start to finish using the accurate and colored path
     * The animation is makes it visually easier to appreciate the route
     */
    private fun animateRoute() {
        // The old overlay is removed first so only the latest route is animated.
        if (this::animatedRoute.isInitialized) {
            animatedRoute.remove()
        }
        animatedRoute = Route.Builder(findViewById<RouteOverlayView>(R.id.mapOverlayView))
            .setRouteType(RouteOverlayView.RouteType.PATH)
            .setCameraPosition(mMap.cameraPosition)
            .setProjection(mMap.projection)
            .setLatLngs(path.points)
            .setBottomLayerColor(Color.BLUE)
            .setTopLayerColor(Color.RED)
            .create()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow closes this screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    /**
     * fetch directions from the driver position to the site and plot them
     */
    private fun plot(from:LatLng) {
        GoogleDirection.withServerKey("YOUR_SERVER_KEY")
            .from(from)
            .to(siteLocation)
            .transportMode("driving")
            .execute(object : DirectionCallback {
                override fun onDirectionSuccess(direction: Direction, rawBody: String) {
                    if (direction.isOK) {
                        // Only the first route and its first leg are drawn.
                        val route = direction.routeList[0]
                        val leg = route.legList[0]
                        val directionPoint = leg.directionPoint
                        // path must be assigned before the camera call, because animateRoute reads
                        // path.points.
                        path = DirectionConverter.createPolyline(
                            this@DriverDelivery,
                            directionPoint,
                            5,
                            Color.BLUE
                        )
                        setCameraWithCoordinationBounds(route)
                    } else {
                        Constant.App.showToast( "Error getting location")
                    }
                }
                // Failures are ignored, and the previously drawn route stays on screen.
                override fun onDirectionFailure(t: Throwable) {
                }
            })
    }
}
