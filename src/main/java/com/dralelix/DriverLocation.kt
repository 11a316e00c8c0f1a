/*
 * Shows a delivery's driver moving toward the site on a map, fed by a time-ordered Firestore query
 * of coordinate documents. onCreate fills the OTP and driver panels from passedData and asks for
 * the map. Once the map is ready, the destination marker is placed and trackDriver attaches a
 * snapshot listener. Each added coordinate moves the truck marker through moveDriver, and plot
 * then asks for a driving route from there to the site; a returned route fits the camera to it and
 * is redrawn on the overlay view. onPause detaches the listener and onResume attaches a new one,
 * while mimicMotion feeds route points to moveDriverTo, which writes them into the same
 * collection.
 */
package com.dralelix

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.akexorcist.googledirection.DirectionCallback
import com.akexorcist.googledirection.GoogleDirection
import com.akexorcist.googledirection.constant.TransportMode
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
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.dralelix.ini.Constant
import com.jallebex.twirrylibrary.JallebexBaseActivity

class DriverLocation : JallebexBaseActivity(true) {
    private var mMap: GoogleMap? = null
    private lateinit var destination: Marker
    /**
     * Null until the first marker is added, which needs mMap; moveDriver replaces it on every
     * position so that only one truck marker is shown.
     */
    private var driverPosition: Marker? = null
    private lateinit var siteLocation: LatLng
    private lateinit var truckMarker: MarkerOptions
    /**
     * True while a directions request is in flight; plot checks it and both direction callbacks
     * reset it.
     */
    private var gettingRoute = false
    private lateinit var animatedRoute: Route
    private lateinit var path: PolylineOptions
    private lateinit var coordinatesListener: ListenerRegistration
    private lateinit var db: FirebaseFirestore
    /**
     * Points of the first route that succeeds, kept for mimicMotion to replay; later routes do not
     * replace it.
     */
    private var firstRoute: ArrayList<LatLng> = arrayListOf()
    /**
     * Counts points already replayed; the point sent is at index replayStep * 10.
     */
    private var replayStep: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_location)
        initialize()
    }

    private fun initialize() {
        val siteLocationString =
            passedData.getString("site_location")
        // site_location is read as "lat,lng", so "6.5,3.4" gives latitude 6.5 and longitude 3.4. A
        // value without a comma throws IndexOutOfBoundsException, and a part that is not a number
        // throws NumberFormatException.
        val siteLocationLat = siteLocationString.split(",")[0].toDouble()
        val siteLocationLng = siteLocationString.split(",")[1].toDouble()
        siteLocation = LatLng(siteLocationLat, siteLocationLng)

        db = FirebaseFirestore.getInstance()

        findViewById<TextView>(R.id.otp_code).text = passedData.getString("otp")

        findViewById<TextView>(R.id.display_0).text =
            passedData.getString("driver_name")

        findViewById<TextView>(R.id.display_1).text =
            passedData.getString("driver_phone")
        findViewById<TextView>(R.id.display_2).text =
            passedData.getString("load_quantity")
        findViewById<TextView>(R.id.display_3).text =
            passedData.getString("truck_registration_number")

        // Local flags captured by the two click listeners. Since show starts false, the first tap
        // on toggle_otp shows the OTP bar; since showDetails starts true, the first tap on details
        // hides the driver details.
        var show = false
        var showDetails = true

        findViewById<TextView>(R.id.toggle_otp).setOnClickListener {
            show = !show

            findViewById<LinearLayout>(R.id.otp_bar).visibility = if (show) {
                findViewById<TextView>(R.id.toggle_otp).text = "Collapse-"
                View.VISIBLE
            } else {
                findViewById<TextView>(R.id.toggle_otp).text = "Expand+"
                View.GONE
            }
        }

        findViewById<TextView>(R.id.details).setOnClickListener {
            showDetails = !showDetails

            findViewById<LinearLayout>(R.id.driver_details_tab).visibility = if (showDetails) {
                findViewById<TextView>(R.id.details).text = "Collapse-"
                View.VISIBLE
            } else {
                findViewById<TextView>(R.id.details).text = "Expand+"
                View.GONE
            }

        }

        setupMap()

    }

    private fun setupMap() {
        (supportFragmentManager.findFragmentById(R.id.map_layout) as SupportMapFragment).getMapAsync(
            object : OnMapReadyCallback {
                override fun onMapReady(map: GoogleMap) {
                    mMap = map
                    // With gestures off, the camera moves only through the calls in this class.
                    mMap!!.uiSettings.setScrollGesturesEnabled(false)
                    mMap!!.uiSettings.setZoomGesturesEnabled(false)
                    mMap!!.uiSettings.setRotateGesturesEnabled(false)

                    destination = mMap!!.addMarker(
                        MarkerOptions().position(siteLocation).title("Destination")
                    )
                    // The overlay draws in screen pixels, so on each camera move it is given the
                    // new projection to keep the animated route over the map.
                    mMap!!.setOnCameraMoveListener {
                        findViewById<RouteOverlayView>(R.id.mapOverlayView).onCameraMove(
                            mMap!!.projection,
                            mMap!!.cameraPosition
                        )
                    }
                    // mMap is set by now, so trackDriver's first moveDriver adds a marker. When
                    // onResume calls trackDriver before the map is ready, moveDriver adds nothing.
                    trackDriver()
                    mMap!!.animateCamera(
                        CameraUpdateFactory.newLatLng(
                            LatLng(
                                passedData.getString("site_location")
                                    .split(",")[0].toDouble(),
                                passedData.getString("site_location")
                                    .split(",")[1].toDouble()
                            )
                        )
                    )

                }
            }
        )

        // moveDriver reads truckMarker, so it must be built before any driver marker is added. The
        // icon is scaled to 80x80 px without filtering.
        val bitmapDraw = BitmapFactory.decodeResource(resources, R.drawable.lorry_position)
        val scaledBitmap = Bitmap.createScaledBitmap(bitmapDraw, 80, 80, false)
        val smallMarkerIcon = BitmapDescriptorFactory.fromBitmap(scaledBitmap)
        truckMarker = MarkerOptions().title("Driver").icon(smallMarkerIcon)


    }

    fun trackDriver() {
        // The delivery's own document, the one moveDriverTo writes under, with its fixes oldest
        // first
        val coordinationRef =
            db.collection("tracking").document(passedData.getString("cid"))
                .collection("coordinates").orderBy("time")

        // Puts the truck on the site to start with; plot requests no route for this point, since
        // it equals siteLocation.
        moveDriver(
            LatLng(
                passedData.getString("site_location").split(",")[0].toDouble(),
                passedData.getString("site_location").split(",")[1].toDouble()
            )
        )

        // onResume and onMapReady both get here: the earlier listener gives way to this one
        if (::coordinatesListener.isInitialized) coordinatesListener.remove()
        coordinatesListener = coordinationRef.addSnapshotListener(object :
            EventListener<QuerySnapshot> {
            override fun onEvent(
                snapshot: QuerySnapshot?,
                e: FirebaseFirestoreException?
            ) {
                // On an error a toast shows and the snapshot is ignored; otherwise the snapshot is
                // taken to be non-null.
                e?.let { Constant.App.showToast("Error=> $it") } ?: let {
                    if ((snapshot!!.size()) > 0) {
                        driverPosition?.remove()
                        // The first snapshot reports every existing document as ADDED, so the
                        // marker steps through all of them and ends on the newest.
                        for (dc in snapshot.documentChanges) {
                            // Only ADDED changes move the marker, so edits to or deletions of
                            // earlier fixes leave the map as it is.
                            when (dc!!.type) {
                                DocumentChange.Type.ADDED -> {
                                    Log.e("___", dc.document.data.toString())
                                    // Going through toString accepts a stored Double or Long, so a
                                    // Long 5 becomes 5.0. A missing field gives "null", which
                                    // throws NumberFormatException.
                                    val latitude = dc.document.data["latitude"].toString().toDouble()
                                    val longitude =
                                        dc.document.data["longitude"].toString().toDouble()
                                    moveDriver(LatLng(latitude, longitude))
                                }
                                DocumentChange.Type.MODIFIED -> {
                                }
                                DocumentChange.Type.REMOVED -> {

                                }
                            }
                        }
                    }
                }

            }
        })

    }

    /**
     * truckMarker is a single builder reused for every call; snippet and position overwrite the
     * values from the previous call before the marker is added.
     */
    private fun moveDriver(driverAt: LatLng, speed: String = "Moving at 30km/hr") {
        driverPosition?.remove()
        // With no map yet, the old marker is still removed but no new one is added and no route is
        // requested.
        mMap?.let {
            driverPosition = it.addMarker(
                truckMarker.snippet(speed).position(driverAt)
            )

            plot(driverAt)
        }
    }

    private fun plot(from: LatLng) {
        // Only one directions request runs at a time. Positions that arrive in the meantime move
        // the marker but do not request a new route. The flag is cleared when the request ends.
        // The marker's first place, the site itself, needs no route.
        if (!gettingRoute && from != siteLocation) {
            gettingRoute = true
            GoogleDirection.withServerKey("YOUR_GOOGLE_DIRECTIONS_API_KEY")
                .from(from)
                .to(siteLocation).transportMode(TransportMode.DRIVING)
                .execute(object : DirectionCallback {
                    override fun onDirectionSuccess(direction: Direction, rawBody: String) {
                        if (direction.isOK) {
                            // With no waypoints, the first leg of the first route runs from the
                            // driver's point to the site.
                            val route: com.akexorcist.googledirection.model.Route = direction.routeList[0]
                            val directionPoint = route.legList[0].directionPoint
                            val polyline =
                                DirectionConverter.createPolyline(
                                    this@DriverLocation,
                                    directionPoint,
                                    5,
                                    Color.BLUE
                                )
                            path = polyline
                            // Only fills firstRoute while it is empty, so the replay source stays
                            // the route from the first fetched position.
                            if (firstRoute.size <= 0) {
                                firstRoute = directionPoint
                            }
                            setCameraWithCoordinationBounds(route)
                        } else {
                            Constant.App.showToast("Error getting location")
                        }
                        // Cleared whether the response was OK or not, so the next incoming
                        // position can ask again.
                        gettingRoute = false
                    }


                override fun onDirectionFailure(t: Throwable) {
                    // A failed request also frees the flag; otherwise no route would ever be
                    // requested again.
                    gettingRoute = false
                }
                })
        }
    }

    private fun setCameraWithCoordinationBounds(route: com.akexorcist.googledirection.model.Route) {
        // The route's own bounding box, with 100 px padding, makes sure the whole path fits on
        // screen.
        val southwest = route.bound.southwestCoordination.coordination
        val northeast = route.bound.northeastCoordination.coordination
        val bounds = LatLngBounds(southwest, northeast)
        mMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
        // animateRoute reads the camera position at this moment, before the animation has moved
        // it; later camera frames reach the overlay through the listener set in onMapReady.
        animateRoute()
    }

    private fun animateRoute() {

        // Removes the previous overlay route so that only the latest one is drawn.
        if (::animatedRoute.isInitialized) animatedRoute.remove()
        // Uses path, which onDirectionSuccess set just before this call chain.
        animatedRoute = Route.Builder(findViewById<RouteOverlayView>(R.id.mapOverlayView))
            .setRouteType(RouteOverlayView.RouteType.PATH)
            .setCameraPosition(mMap!!.cameraPosition)
            .setProjection(mMap!!.projection)
            .setLatLngs(path.points)
            .setBottomLayerColor(Color.BLUE)
            .setTopLayerColor(Color.RED)
            .create()

    }

    override fun onPause() {
        super.onPause()
        // No position updates arrive while paused. onResume calls trackDriver, which attaches a
        // fresh listener.
        coordinatesListener.remove()
    }

    override fun onResume() {
        super.onResume()
        trackDriver()
    }

    /**
     * Uploads every tenth point of the fetched route as a driver coordinate, one every 500 ms.
     */
    private fun mimicMotion() {
        // replayStep picks every tenth point. With 35 points, indices 0, 10, 20 and 30 are sent;
        // at replayStep = 4, 40 >= 35 stops it.
        if ((replayStep * 10) >= firstRoute.size)
            return
        // The next call is scheduled before the current point is sent, so the chain runs every 500
        // ms until the guard above returns. Handler() posts to the looper of the calling thread.
        Handler().postDelayed(this::mimicMotion, 500)
        firstRoute[replayStep * 10].let { moveDriverTo(LatLng(it.latitude, it.longitude)) }
        // Advancing after the send means the following call sends the point ten places further on.
        replayStep++

    }

    /**
     * Stores latitude and longitude, the fields the listener parses, and the time it orders by.
     */
    private fun moveDriverTo(driverAt: LatLng) {

        // Add a new document with a generated ID
        db.collection("tracking")
            .document(passedData.getString("cid"))
            .collection("coordinates")
            .add(mapOf("latitude" to driverAt.latitude, "longitude" to driverAt.longitude, "time" to System.currentTimeMillis()))
            .addOnSuccessListener { documentReference ->
                Log.e("_-_-_", "added "+documentReference)
            }
            .addOnFailureListener { e ->
                Log.e("_-_-_", "Error adding document "+e.message)
            }
    }
}
