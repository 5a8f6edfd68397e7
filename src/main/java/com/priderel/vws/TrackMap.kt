/*
 * Shows vehicles, their routes and stoppages on a Google map and reports the device's own
 * location. onCreate builds the Google API client, the location request and the map fragment. init
 * then fetches routes and vehicles over Volley and fills the route spinner, whose selections go to
 * a RouteSelectedListener holding this activity. The client connects in onStart, and onConnected
 * checks location settings and permissions before fused updates start feeding mCurrentLocation. A
 * local Helper.CONFIG broadcast requests directions from that location to the chosen vehicle. The
 * companion keeps the map and marker lists as static state that outlives any one instance.
 */
package com.priderel.vws

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.priderel.vws.DataObject.DirectionObject
import com.priderel.vws.DataObject.RouteDataa
import com.priderel.vws.DataObject.RouteDataa.Data
import com.priderel.vws.DataObject.RouteDataa.Vechiles
import com.priderel.vws.DataObject.RouteObject
import com.priderel.vws.DataObject.Stoppage
import com.priderel.vws.Services.ConnectivityChangeReceiver
import com.priderel.vws.Singelton.GsonRequest
import com.priderel.vws.Singelton.VolleySingleton
import com.priderel.vws.Utils.ConnectivityManager
import com.priderel.vws.Utils.Helper
import com.priderel.vws.Utils.InfoView
import com.priderel.vws.Utils.RouteAdapter
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import org.jetbrains.anko.toast

/**
 * The activity registers itself for each role: map-ready callback, marker drag listener, API
 * client connection callbacks and fused location listener.
 */
class TrackMap : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnMarkerDragListener,
        GoogleApiClient.ConnectionCallbacks,
         LocationListener {

    /**
     * All three drag callbacks do the same thing: they retitle the marker with its current LatLng
     * text and reopen the info window, so the shown coordinates follow the drag.
     */
    override fun onMarkerDragEnd(marker: Marker?) {
        marker?.title = marker?.position.toString()
        marker?.showInfoWindow()
    }

    override fun onMarkerDragStart(marker: Marker?) {
        marker?.title = marker?.position.toString()
        marker?.showInfoWindow()
    }

    override fun onMarkerDrag(marker: Marker?) {
        marker?.title = marker?.position.toString()
        marker?.showInfoWindow()
    }

    /**
     * Companion state is static, so it is shared by every TrackMap instance and by other classes
     * that read it, and it stays alive after the activity is destroyed.
     */
    companion object {
        /**
         * Set only in onMapReady and null before then; every member that touches the map depends
         * on that callback having run.
         */
        internal var mMap: GoogleMap? = null
        /**
         * Vehicle markers, each titled with its vehicle name. Title matching is how
         * hideOtherMarkers, reloadMarkers and updateVehicleListCoordinates find a vehicle's
         * marker.
         */
        val newVehicleList = arrayListOf<Marker>()
        /**
         * Stoppage markers tagged "STOPPAGE_MARKER", filled by addStoppagesToThePath.
         */
        val newStoppagesList = arrayListOf<Marker>()
        private val TAG = TrackMap::class.java.simpleName
        private var PERMISSION_LOCATION_REQUEST_CODE = 100
        var vehiclesList = arrayListOf<Vechiles>()
        var trackList = arrayListOf<Double>()
        var selectedVehicle = ""
        var sourcePosition = ""
        /**
         * Reads selectedVehicle once, when the companion is initialized, and keeps that value;
         * later assignments to selectedVehicle do not change it.
         */
        val getSelectedVehicle = selectedVehicle
        fun getVehicleMarkers(): List<Marker> = newVehicleList

        /**
         * Copies the new latitude and longitude onto every stored vehicle with the same name and
         * sets the given rotation on every marker with that title. map is used only for its side
         * effects. Marker positions are not moved here, so callers move markers separately.
         */
        fun updateVehicleListCoordinates(vehicle: Vechiles, rot:Float){
           vehiclesList.filter { it.vehicle_name==vehicle.vehicle_name }.map {
               it.latitude= vehicle.latitude
               it.longitude= vehicle.longitude
           }
            newVehicleList.filter { it.title==vehicle.vehicle_name }.map {
                it.rotation = rot
            }
        }

        /**
         * Silently does nothing until the map is ready.
         */
        fun moveCamera(pos: LatLng){
            mMap?.let {
                mMap?.moveCamera(CameraUpdateFactory.newLatLng(pos))
            }
        }
    }
    /**
     * Created in onCreate and registered with LocalBroadcastManager in onResume, so it must exist
     * before the first onResume.
     */
    private lateinit var mBroadcastReceiver: BroadcastReceiver
    internal var mCurrentLocation: Location? = null
    private var latitudeValue: Double = 0.0
    private var longitudeValue: Double = 0.0
    /**
     * previousPosition is the single "Current location" marker, reused by
     * markStartingLocationOnMap instead of adding a new marker per fix.
     */
    private var oldMarker: Marker? = null
    private var previousPosition: Marker? = null
    private var previousPoly: Polyline? = null
    internal var previousPolyUser: Polyline? = null
    /**
     * True until the first location fix animates the camera in assignLocationValues, then false
     * for this instance.
     */
    private var isFirst: Boolean = true
    private var mGoogleApiClient: GoogleApiClient? = null
    private lateinit var mapFragment: SupportMapFragment
    private var yourLocationMarker: MarkerOptions? = null
    private var connectivityReceiver: ConnectivityChangeReceiver? = null
    private var mLocationRequest: LocationRequest? = null
    /**
     * Index 1 is ACCESS_FINE_LOCATION, which onResume checks by position; reordering this array
     * changes that check.
     */
    private val permissionArray = arrayOf(android.Manifest
            .permission.ACCESS_COARSE_LOCATION,
            android.Manifest
                    .permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.ACCESS_WIFI_STATE)
    internal var preIntent: Intent? = null
    fun getPermissionArray(): Array<String> = permissionArray


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_map)
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // Built once per instance; onStart connects it and onStop disconnects it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build()
        }
        connectivityReceiver = ConnectivityChangeReceiver()
        mLocationRequest = createLocationRequest()
        // getMapAsync returns at once, and onMapReady sets mMap later, so code in init cannot
        // assume a map yet.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        Log.e("WHAT THE HELL", "CREATE CALLED")
        init()
        // Acts only when the device is connected, the vehicle spinner exists and has a selection,
        // and the action is Helper.CONFIG. It then draws a directions request from the current
        // device location to the selected vehicle with showDistance set, so the distance and
        // duration views fill in.
        mBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (ConnectivityManager.isConnected(this@TrackMap)) {
                    if (findViewById<Spinner>(R.id.locationBuses) != null) {
                        if (findViewById<Spinner>(R.id.locationBuses).selectedItem != null) {
                            if (intent?.action == Helper.CONFIG) {
                                // These two entries are the placeholders that filterVehicleName
                                // puts first, so only real vehicle names reach filterCord.
                                if (findViewById<Spinner>(R.id.locationBuses).selectedItem.toString() != "Select vehicle" && findViewById<Spinner>(R.id.locationBuses).selectedItem.toString() != "All vehicles") {
                                    val cord = filterCord(vehiclesList, findViewById<Spinner>(R.id.locationBuses).selectedItem.toString())
                                    // No request is made until onLocationChanged has delivered at
                                    // least one fix.
                                    if (mCurrentLocation != null) {
                                        val directionPathRe = Helper.getUrl(mCurrentLocation?.latitude.toString(),
                                                mCurrentLocation?.longitude.toString(), cord.first, cord.second)
                                        Log.e("directionPathRe", directionPathRe)
                                        getDirectionPathFromApi(directionPathRe, true)
                                    }

                                }
                            }

                        }
                    }
                }
            }
        }
        // "1" hides the transport section. "0", the missing-key default "-1" and any other value
        // show it.
        val pref = getSharedPreferences("default", Context.MODE_PRIVATE).getString("TRANSPORT_MODULE_SHOULD_VISIBLE", "-1")
        if (pref == "0") {
            findViewById<RelativeLayout>(R.id.transport_hider).visibility = View.VISIBLE
        } else if (pref == "1") {
            findViewById<RelativeLayout>(R.id.transport_hider).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.transport_hider).visibility = View.VISIBLE
        }
    }

    /**
     * When called from onCreate, mLocationRequest is already set, so the request is rebuilt and
     * updateUI runs. mCurrentLocation has had no fix yet at that point, so updateUI only logs.
     */
    fun init() {
        Log.e("WHAT THE HELL", "INIT CALLED")
        if (mLocationRequest != null) {
            mLocationRequest = createLocationRequest()
            updateUI()
        }
        getRoutesAndVehicles()
        findViewById<Spinner>(R.id.locationRoute).onItemSelectedListener = RouteSelectedListener(this)
    }

    /**
     * Shows only the markers whose title equals the given name and hides all others. With an empty
     * list nothing changes.
     */
    internal fun hideOtherMarkers(selectedVehicle: String) {
        if (newVehicleList.size > 0) {
            newVehicleList.forEach { it.isVisible = it.title == selectedVehicle }
        }
    }

    /**
     * Returns the first route whose destination equals name, ignoring case, or null when none
     * does. For destinations ["Gate", "gate"] and name "GATE", index 0 is returned.
     */
    internal fun filterData(routeData: RouteDataa, name: String): Data? {
        val matches = arrayListOf<Int>()
        (0 until routeData.data.size).filter { routeData.data[it].destination.equals(name, true) }.mapTo(matches) { it }
        return matches.firstOrNull()?.let { routeData.data[it] }
    }

    /**
     * Each stoppage position must be "lat&lng" with two numeric parts, or parsing throws. Only the
     * list is cleared here; earlier stoppage markers stay on the map unless refreshMap removed
     * them first. With no map, each stoppage just shows a toast and gets no marker.
     */
    internal fun addStoppagesToThePath(stoppagePoints: ArrayList<Stoppage>) {
        newStoppagesList.clear()
        for (stoppage in stoppagePoints) {
            val latLang = stoppage.position.split("&")
            mMap?.let {
                val mark = mMap?.addMarker(MarkerOptions().position(LatLng(latLang[0].toDouble(), latLang[1].toDouble())).title(stoppage.name)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop)))
                mark?.tag = "STOPPAGE_MARKER"
                mark?.snippet = stoppage.name
                newStoppagesList.add(mark!!)
            } ?: toast(" Map is null here")


        }

    }

    fun getVehicleMarkerList(): List<Marker> = newVehicleList


    /**
     * Every vehicle marker gets the bus icon. Only markers not matching vehicleName become
     * visible, and only when isExecute is true; the matching marker's visibility is left as it
     * was.
     */
    internal fun reloadMarkers(vehicleName: String, isExecute: Boolean) {
        if (newVehicleList.size > 0) {
            for (mark in newVehicleList) {
                if (mark.title == vehicleName) {
                    mark.setIcon(BitmapDescriptorFactory
                            .fromResource(R.drawable.bus))


                } else {
                    mark.setIcon(BitmapDescriptorFactory
                            .fromResource(R.drawable.bus))
                    if (isExecute) {
                        mark.isVisible = true
                    }
                }
            }

        }
    }

    /**
     * Returns the latitude and longitude strings of the first vehicle with that exact name, or a
     * pair of empty strings when there is none. The destructuring takes the second to fourth
     * components of Vechiles.
     */
    internal fun filterCord(vehicles: List<Vechiles>, vehicleName: String): Pair<String, String> {
        vehicles.forEach {
            val (_, vehicle_name, latitude, longitude) = it
            if (vehicle_name == vehicleName) return Pair(latitude,
                    longitude)
        }
        return Pair("", "")
    }

    private fun filterMarker(vehicleName: String): Marker? {
        return newVehicleList.firstOrNull { it.title == vehicleName }
    }


    /**
     * The only place mCurrentLocation is set; it may be set to null if the callback delivers null.
     */
    override fun onLocationChanged(location: Location?) {
        mCurrentLocation = location
    }

    /**
     * Puts the two placeholder entries first, then one name per vehicle in order. Vehicles [V1,
     * V2] give ["Select vehicle", "All vehicles", "V1", "V2"].
     */
    fun filterVehicleName(vehicles: List<Vechiles>): ArrayList<String> {
        val name = arrayListOf<String>()
        name.add("Select vehicle")
        name.add("All vehicles")
        for (item in vehicles) {
            name.add(item.vehicle_name)
        }
        return name
    }


    /**
     * Asks for high-accuracy fixes every 1000 ms, and no faster than that.
     */
    private fun createLocationRequest(): LocationRequest {
        val locationRequest = LocationRequest()
        locationRequest.interval = (1000 * 1).toLong()
        locationRequest.fastestInterval = (1000 * 1).toLong()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        return locationRequest
    }

    /**
     * Runs after mGoogleApiClient.connect() in onStart succeeds. Updates start only when the
     * settings check returns SUCCESS and PermissionHelper reports the permissions as granted;
     * other status codes are ignored.
     */
    override fun onConnected(bundle: Bundle?) {
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest!!)
        val result = LocationServices.SettingsApi.checkLocationSettings(
                mGoogleApiClient, builder.build())
        result.setResultCallback { settingsResult ->
            val status = settingsResult.status
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> {
                    Log.e(this@TrackMap.javaClass.simpleName, "Connection method has been called")
                    if (PermissionHelper(this, permissionArray).checkPermissions()) {
                        performTask()
                    }
                }
            }
        }
    }

    /**
     * Requires a connected client; callers check isConnected first.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                mLocationRequest, this)
    }

    override fun onConnectionSuspended(cause: Int) = Unit
    /**
     * Looks only at the first result and not at requestCode, so a grant of the first permission in
     * any request starts location work.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            performTask()
            toast("Good")
        }
    }

    /**
     * Stores the map in the companion, starts the camera on the institute coordinates from
     * preferences at zoom 0, applies the raw map style and installs a custom info window. The
     * coordinate strings fall back to built-in defaults when the preference keys are missing.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap!!.setOnMarkerDragListener(this@TrackMap)
        mMap!!.isBuildingsEnabled = true
        mMap!!.setMapType(GoogleMap.MAP_TYPE_NORMAL)
        val uiSettings = mMap!!.getUiSettings()
        uiSettings.isRotateGesturesEnabled = false

        val sharedPreferences = getSharedPreferences("default", Context.MODE_PRIVATE)
        val insLat = sharedPreferences.getString("INSTITUTE_LAT", "30.9319729")
        val insLng = sharedPreferences.getString("INSTITUTE_LNG", "74.6374875")
        mMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition(LatLng(insLat.toDouble(), insLng.toDouble()), 0f, 0f, 0f)
        ))

        try {
            val success = mMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                    this, R.raw.silver))
            // Runs inside the try only so it follows style loading; the catch handles only a
            // missing style resource.
            setLocationButtonposition()
            if (!success) {
                Log.e(TAG, "Style parsing failed.")
            }
        } catch (e: Resources.NotFoundException) {
            Log.e(TAG, "Can't find style. Error: ", e)
        }


        // One inflated view is reused for every marker's info window, and getInfoContents rewrites
        // its title, snippet and call button each time.
        val infoLayout = findViewById<InfoView>(R.id.location_frag_wrapper)
        infoLayout.init(mMap!!, Helper.dpToPx(60, this))
        customInfoWindow = LayoutInflater.from(this).inflate(R.layout.info_window_layout, null) as ViewGroup
        val callButton = customInfoWindow?.findViewById<ImageButton>(R.id.button)
        val vehName = customInfoWindow?.findViewById<TextView>(R.id.title)
        val vehSnippet = customInfoWindow?.findViewById<TextView>(R.id.snippet)
        mMap!!.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            // Returning null here makes the map use its default frame around the view from
            // getInfoContents.
            override fun getInfoWindow(p0: Marker?): View? {
                return null
            }

            override fun getInfoContents(marker: Marker?): View? {
                vehName?.text = marker?.title
                if (vehName != null && vehSnippet != null && marker != null && marker.snippet != null) {
                    val snippet = marker.snippet
                    val snip = snippet.split("&")
                    // Vehicle snippets are "name&mobile", so snip[1] is the phone number. Stoppage
                    // snippets are the plain stoppage name, and the tag check keeps them from being
                    // read as numbers.
                    if (snip.size >= 2 && marker.tag != "STOPPAGE_MARKER") {
                        vehSnippet.text = snip[1]
                        callButton?.visibility = View.VISIBLE
                    }
                    if (marker.tag == "STOPPAGE_MARKER") {
                        vehSnippet.text = "Stoppage"
                        callButton?.visibility = View.GONE
                    }
                } else {
                    // Markers without a snippet, such as the source marker from drawEverything,
                    // show an empty snippet and no call button.
                    vehSnippet?.text = ""
                    callButton?.visibility = View.GONE

                }
                // Both branches above run before this, so the same view is handed to InfoView with
                // the current marker every time.
                infoLayout.initInfoWindow(marker, customInfoWindow)
                return customInfoWindow // returning view to show
            }
        })

        // A tap on the window offers to call the part of the snippet after the first "&", which is
        // the mobile number in vehicle snippets built by drawEverything.
        mMap!!.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(marker: Marker?) {
                if (marker != null && marker.snippet != null) {
                    val snippet = marker.snippet
                    val number = snippet.split("&")
                    // Stoppage snippets have no "&", so they split into one part and open no call
                    // dialog. A stoppage name that contains "&" would open one.
                    if (number.size >= 2) {
                        callNumber(number[1])
                    }
                }

            }
        })
    }

    /**
     * Checked when Call is pressed, not when the dialog opens, so a permission granted meanwhile
     * is honoured.
     */
    private fun hasCallingPermissions(): Boolean =
            ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

    private var customInfoWindow: ViewGroup? = null

    /**
     * Shows a confirm dialog. Call starts an ACTION_CALL intent for "tel:" plus the number when
     * CALL_PHONE is granted and otherwise shows a toast; Cancel only closes the dialog.
     */
    fun callNumber(number: String?) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val msg = TextView(this)
        msg.text = "Contact $number?"
        msg.textSize = 18f
        msg.setLineSpacing(0f, 1.2f)
        val pad = Helper.dpToPx(20, this)
        msg.setPadding(pad, pad, pad, pad)
        builder.setView(msg)
        builder.setPositiveButton("Call", DialogInterface.OnClickListener {
            _, _ ->
            val uri = "tel:" + number
            val intent = Intent(Intent.ACTION_CALL)
            intent.data = Uri.parse(uri)

            if (hasCallingPermissions()) {
                startActivity(intent)
            } else {
                toast("Please provide calling permissions to app in settings.")
            }
        }).setNeutralButton("Cancel", DialogInterface.OnClickListener { _, _ -> })
        builder.create().show()
    }

    /**
     * Looks up view id 1 inside the map fragment's view, takes its parent and finds view id 2
     * there. It then pins that view to the parent's bottom with 20 px right and 160 px bottom
     * margins. The casts throw if that view structure is absent.
     */
    private fun setLocationButtonposition() {
        val mapView = mapFragment.view
        val locationButton = (mapView?.findViewById<View>(1)?.parent as View)
                .findViewById<View>(2)

        val rlp = locationButton.layoutParams as RelativeLayout.LayoutParams
        // position on right bottom
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        rlp.setMargins(0, 0, 20, 160)

    }

    /**
     * Needs mMap to be set, since it is dereferenced with !!. Each call moves the "Current
     * location" marker; only the first call animates the camera to zoom 14.
     */
    private fun assignLocationValues(currentLocation: Location?) {
        if (currentLocation != null) {
            latitudeValue = currentLocation.latitude
            longitudeValue = currentLocation.longitude
            Log.e(TAG, "Latitude: $latitudeValue Longitude: $longitudeValue")
            markStartingLocationOnMap(mMap!!, LatLng(latitudeValue, longitudeValue))
            if (isFirst) {
                addCameraToMap(LatLng(latitudeValue, longitudeValue))
                isFirst = false
            }
        }
    }

    private fun addCameraToMap(latLng: LatLng) {
        val cameraPosition = CameraPosition.Builder()
                .target(latLng)
                .zoom(14f)
                .build()
        mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    private fun showPermissionAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("")
        builder.setMessage("")
        builder.create()
        builder.setPositiveButton("OK",
                DialogInterface.OnClickListener { dialog, which ->
                    if (ActivityCompat.checkSelfPermission(this@TrackMap
                            , Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this@TrackMap
                                    , Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this@TrackMap, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_LOCATION_REQUEST_CODE)
                    }
                })
        builder.setNegativeButton("Cancel"
        ) { dialog, which -> Toast.makeText(this@TrackMap, "", Toast.LENGTH_LONG).show() }
        builder.show()
    }

    /**
     * Requests directions JSON from directionPath with a 5000 ms timeout and no retries. The
     * result goes to the listener built from showDistance, isAll and color, and errors are only
     * printed.
     */
    internal fun getDirectionPathFromApi(directionPath: String, showDistance: Boolean, isAll: Boolean = false, color: String = "#0078fb") {
        val serverRequest = GsonRequest<DirectionObject>(Request.Method.GET, directionPath,
                DirectionObject::class.java,
                createRequestSuccessListener(showDistance, isAll, color),
                createRequestErrorListener()
        )
        serverRequest.retryPolicy = DefaultRetryPolicy(5000,
                0,
                1f)
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(serverRequest)
    }

    /**
     * Creates the options object once and then only updates its position on later calls.
     */
    private fun setDefaultMarkerOption(location: LatLng) {
        if (yourLocationMarker == null) {
            yourLocationMarker = MarkerOptions()
        }
        yourLocationMarker!!.position(location)
    }

    /**
     * The first call adds the marker and jumps the camera to it. Later calls only move the
     * existing marker, so the camera no longer follows.
     */
    private fun markStartingLocationOnMap(mapObject: GoogleMap, location: LatLng) {
        if (previousPosition != null) {
            val options = MarkerOptions().position(location).title("Current location")
            previousPosition!!.position = options.position
        } else {
            previousPosition = mapObject.addMarker(MarkerOptions().position(location).title("Current location"))
            mapObject.moveCamera(CameraUpdateFactory.newLatLng(location))
        }
    }

    override fun onStart() {
        // Connecting here leads to onConnected; onStop's disconnect pairs with it, so each visible
        // period gets a fresh connection.
        mGoogleApiClient!!.connect()
        Log.e(TAG, "onStart fired ..............")
        super.onStart()
    }

    override fun onStop() {
        mGoogleApiClient!!.disconnect()
        Log.e(TAG, "onStop fired ..............")
        super.onStop()
        Log.e(TAG, "isConnected ...............: " + mGoogleApiClient!!.isConnected())
    }

    /**
     * The parameters shadow the companion lists of the same names. Markers are removed from the
     * map, but both lists keep their entries, so callers must clear them before reuse.
     */
    internal fun refreshMap(newVehicleList: ArrayList<Marker>, newStoppagesList: ArrayList<Marker>) {
        for (marker in newVehicleList) {
            marker.remove()
        }
        for (stoppage in newStoppagesList) {
            stoppage.remove()
        }
    }

    private fun createRequestSuccessListener(showDistance: Boolean, isAll: Boolean, color: String):
            Response.Listener<DirectionObject> {
        return Response.Listener { response ->
            try {
                Log.e("rrr", response.toString())
                // Any status other than "OK" is only printed, and exceptions while parsing routes
                // are caught so one bad reply cannot crash the Volley callback.
                if (response.status == "OK") {
                    getDirectionPolylines(response.routes, showDistance).run {
                        if (!showDistance) {
                        }

                    }

                } else {
                    print("Coordinate unreachable")
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Joins the decoded points of every step of every leg of every route into one list, in order.
     * With showDistance set, the distance and duration views show each leg in turn, so the last
     * leg's text remains.
     */
    private fun getDirectionPolylines(routes: List<RouteObject>, showDistance: Boolean): List<LatLng> {
        val directionList = arrayListOf<LatLng>()

        routes.forEach {
            val (legs) = it
            legs.forEach {
                val (steps, distance, duration) = it
                if (showDistance) {
                    findViewById<LinearLayout>(R.id.distance_holder).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.distanceText).text = distance.text
                    findViewById<TextView>(R.id.durationText).text = duration.text
                }
                steps.forEach {

                    val (polyline) = it
                    Log.e("TAG1", steps.size.toString())
                    val encodedString = polyline.points
                    val singlePolyline = decodePoly(encodedString)

                    directionList.addAll(singlePolyline)
                }
            }
        }
        return directionList

    }

    /**
     * Errors are printed and dropped; nothing on screen changes.
     */
    private fun createRequestErrorListener(): Response.ErrorListener {
        val requestErrorHandler: (Throwable) -> Unit = { it.printStackTrace() }
        return Response.ErrorListener(requestErrorHandler)
    }

    /**
     * Filled by showEverything from the route data and read by drawEverything; both lists are
     * cleared at the start of each showEverything call.
     */
    private val allVehicles: MutableList<Vechiles> = arrayListOf()
    private val allRoutes: MutableList<Data> = arrayListOf()
    private val allPolylines: MutableList<Polyline> = arrayListOf()

    private fun drawRouteOnMap(map: GoogleMap, positions: List<LatLng>, isAll: Boolean, color: String) {
        val options = PolylineOptions()
                .width(8f)
                .color(Color.parseColor(color))
                .geodesic(true)
        options.addAll(positions)
        if (isAll) {

            val polyline = map.addPolyline(options)
            allPolylines.add(polyline)
        } else {
            if (allPolylines.size > 0)
                allPolylines.forEach {
                    it.remove()
                }
            previousPoly?.remove()
            val polyline = map.addPolyline(options)
            previousPoly = polyline
        }
        val cameraPosition = CameraPosition.Builder()
                .target(LatLng(positions[1].latitude, positions[1].longitude))
                .zoom(14f)
                .build()
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

    }

    internal fun zoomToPath(map: GoogleMap, lat: String, lng: String) {
        val cameraPosition = CameraPosition.Builder()
                .target(LatLng(lat.toDouble(), lng.toDouble()))
                .zoom(12f)
                .build()
        mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    // Decodes an encoded polyline string into its list of coordinates
    private fun decodePoly(encoded: String): List<LatLng> {
        // Follows the standard encoded polyline format. Each character minus 63 gives 5 data bits
        // plus a continuation flag 0x20; the chunks are joined low bits first, and the low bit
        // marks a negative value. Each decoded number is a delta added to the running lat or lng,
        // in units of 1e-5 degrees.
        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0
        while (index < len) {
            var shift = 0
            var result = 0
            while (true) {
                // Each pair of loops reads one latitude and then one longitude, so a string ending
                // inside a pair throws StringIndexOutOfBoundsException.
                val b = encoded[index++].toInt() - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
                if (b < 0x20) {
                    break
                }
            }
            // Example: 'A' is 65, so b = 2, with no continuation flag. The result 2 is even, so
            // dlat = 1, or 0.00001 degrees. '@' gives 1, which is odd, so the delta is inv(0) =
            // -1.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat
            shift = 0
            result = 0
            while (true) {
                val b = encoded[index++].toInt() - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
                if (b < 0x20) {
                    break
                }
            }
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng
            // lat and lng are running sums, so each point is absolute even though the string
            // stores differences.
            val p = LatLng(lat.toDouble() / 1E5,
                    lng.toDouble() / 1E5)
            poly.add(p)
        }
        return poly
    }

    /**
     * Both receivers are registered here and unregistered in onPause. Android throws on
     * unregistering a receiver that was never registered, so the two calls must stay paired.
     * Location updates that onPause stopped start again here while the client is still connected.
     */
    override fun onResume() {
        super.onResume()
        val instance = LocalBroadcastManager.getInstance(this)
        instance.registerReceiver(mBroadcastReceiver, IntentFilter(Helper.CONFIG))
        connectivityReceiver?.let {
            registerReceiver(connectivityReceiver, IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION))
        }
        // permissionArray[1] is fine location. When the client is not yet connected, onConnected
        // starts updates instead.
        if (mGoogleApiClient!!.isConnected && ContextCompat.checkSelfPermission(this, permissionArray[1]) == PackageManager.PERMISSION_GRANTED)
            startLocationUpdates()

    }

    @SuppressLint("MissingPermission")
    private fun performTask() {
        mMap?.isMyLocationEnabled = true
        if (mGoogleApiClient!!.isConnected) {
            startLocationUpdates()
        }
    }

    /**
     * Does nothing when the client is missing or already disconnected.
     */
    private fun stopLocationUpdates() {
        if (this.mGoogleApiClient != null)
            if (mGoogleApiClient!!.isConnected) {
                LocationServices.FusedLocationApi.removeLocationUpdates(this.mGoogleApiClient, this)
            }
    }

    /**
     * Location updates stop here; onResume, onConnected or onRequestPermissionsResult start them
     * again.
     */
    override fun onPause() {
        val instance = LocalBroadcastManager.getInstance(this)
        instance.unregisterReceiver(mBroadcastReceiver)
        stopLocationUpdates()
        connectivityReceiver?.let {
            unregisterReceiver(connectivityReceiver)
        }
        super.onPause()
    }


    /**
     * Only acts once mCurrentLocation holds a fix; otherwise it logs and returns.
     */
    private fun updateUI() {
        Log.e("Update", "UI update initiated .............")
        if (null != mCurrentLocation) {
            this.assignLocationValues(mCurrentLocation)
            val latitude = mCurrentLocation!!.latitude
            val longitude = mCurrentLocation!!.longitude
            setDefaultMarkerOption(LatLng(latitude, longitude))
        } else {
            Log.e("Error", "location is null ...............")

        }
    }

    /**
     * Fetches the route and vehicle data from Helper.UPDATE_URL. A non-null reply fills the route
     * spinner; errors are only printed.
     */
    private fun getRoutesAndVehicles() {
        val listener = Response.Listener<RouteDataa> { response -> if (response != null) updateRouteAdapter(response) }
        val gsonErrorHandler: (Throwable) -> Unit = { it.printStackTrace() }
        val errorListener = Response.ErrorListener(gsonErrorHandler)
        val gsonRequest = GsonRequest(Request.Method.GET, Helper.UPDATE_URL, RouteDataa::class.java, null, null, listener, errorListener)

        VolleySingleton.getInstance(this).addToRequestQueue(gsonRequest)
    }


    /**
     * When the map is ready, the camera animates to the institute coordinates at zoom 12. When the
     * map is not yet ready, the camera move is skipped but the spinner is still filled.
     */
    private fun updateRouteAdapter(response: RouteDataa) {
        mMap?.let {
            val sharedPreferences = getSharedPreferences("default", Context.MODE_PRIVATE)
            val insLat = sharedPreferences.getString("INSTITUTE_LAT", "30.9319729")
            val insLng = sharedPreferences.getString("INSTITUTE_LNG", "74.6374875")
            it.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(insLat.toDouble(), insLng.toDouble()), 12f))
        }
        if (response.data != null) {
            val spinner = findViewById<Spinner>(R.id.locationRoute)
            val editedList = edit(response.data)
            // The spinner shows the edited names, while RouteAdapter also receives the full
            // response for its own use.
            spinner.adapter = RouteAdapter(editedList, response)
        }
    }


    /**
     * Puts two placeholder entries first, then the destination of each entry whose main_route_id
     * is "0". Entries A ("0"), B ("3") and C ("0") give ["Select route", "All route vehicles",
     * "A", "C"].
     */
    private fun edit(dataList: List<Data>): MutableList<String> {
        val editList = arrayListOf<String>()
        editList.add("Select route")
        editList.add("All route vehicles")
        val destination = dataList.filterTo(ArrayList(), { it.main_route_id == "0" })
        editList.addAll(destination.map { it.destination })
        return editList

    }

    /**
     * Companion fields outlive the activity, so the track list and selected vehicle are reset here
     * for the next instance. The service started from preIntent is stopped when one was set.
     */
    override fun onDestroy() {
        trackList.clear()
        selectedVehicle = ""
        preIntent?.let {
            stopService(preIntent)
        }

        super.onDestroy()
    }

    private fun drawRouteOnMapForUser(map: GoogleMap, positions: List<LatLng>) {
        val options = PolylineOptions()
                .width(5f)
                .color(Color.parseColor("#22c684"))
                .geodesic(true)
        options.addAll(positions)

        if (previousPolyUser != null) {
            previousPolyUser?.remove()
        }
        val polyline = map.addPolyline(options)
        previousPolyUser = polyline

    }


    private fun prepareInfoWindow(marker: Marker?): View {
        val infoLayout = LinearLayout(this)
        val infoLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        infoLayout.orientation = LinearLayout.HORIZONTAL
        infoLayout.layoutParams = infoLayoutParams

        val imageView = ImageView(this)
        val drawable = resources.getDrawable(if (marker?.tag == "STOPPAGE_MARKER") R.drawable.big_stop else R.drawable.bus)

        imageView.setImageDrawable(drawable)
        infoLayout.addView(imageView)
        val subInfoView = LinearLayout(this)
        val subInfoViewLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        subInfoView.orientation = LinearLayout.VERTICAL
        subInfoView.layoutParams = subInfoViewLayoutParams
        val textView = TextView(this)
        textView.text = marker?.title
        textView.typeface = Typeface.DEFAULT_BOLD
        val textView1 = TextView(this)
        val name: String
        name = if (marker?.tag == "STOPPAGE_MARKER") {
            "Stoppage"
        } else {
            if (findViewById<Spinner>(R.id.locationRoute).selectedItem.toString() != "Select route" && findViewById<Spinner>(R.id.locationRoute).selectedItem.toString() != "All route vehicles") {
                findViewById<Spinner>(R.id.locationRoute).selectedItem.toString()
            } else {
                ""
            }
        }
        textView1.text = name
        val callButton = Button(this)
        callButton.text = "Call"

        callButton.setOnClickListener { toast("oh yes") }
        subInfoView.addView(callButton)
        subInfoView.addView(textView)
        subInfoView.addView(textView1)
        infoLayout.addView(subInfoView)
        return infoLayout
    }

    /**
     * Flattens every route's vehicles into one list, keeping the routes themselves, then draws
     * them. A null routeData leaves both lists empty, and only drawEverything's null checks apply.
     */
    internal fun showEverything(routeData: RouteDataa?) {
        allRoutes.clear()
        allVehicles.clear()
        routeData?.let { it ->
            it.data.forEach { vh ->
                allRoutes.add(vh)
                allVehicles.addAll(vh.vehicles)
            }
        }
        drawEverything(routeData?.source_position, routeData?.source_name)

    }

    /**
     * For each route with "lat&lng" positions at both ends, a directions URL is built and logged.
     */
    private fun drawEverything(source_position: String?, source_name: String?) {
        if (allRoutes.isNotEmpty() && source_position != null) {
            val routeColors = arrayOf("#aa0707","#747474","#06908e","#907406","#902d06","#a903ab")
            for (route in allRoutes) {
                val destCord = route.destination_position.split("&")
                val sourceCord = source_position.split("&")
                if (destCord.size > 1 && sourceCord.size > 1) {
                    val directionPath = Helper.getUrl(sourceCord[0],sourceCord[1],destCord[0], destCord[1])
                    Log.e("TrackMap", directionPath)

                }
            }
        }
        // mMap.clear() removes every marker and polyline on the map, including stoppages and the
        // current-location marker, before one bus marker is added per vehicle. The !! below throws
        // if the map is not ready.
        if (allVehicles.isNotEmpty()) {
            newVehicleList.clear()
            mMap?.clear()
            allVehicles.forEach {
                val (_, vehicle_name, latitude, longitude, vehicle_mobile) = it
                val mark = mMap?.addMarker(MarkerOptions().position(LatLng(latitude.toDouble(), longitude.toDouble()))
                        .title(vehicle_name)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.bus)))
                mark?.let {
                    // This "name&mobile" snippet is what the info window and the call dialog split
                    // on "&".
                    it.snippet = "$vehicle_name&$vehicle_mobile"
                    newVehicleList.add(it)
                }!!

            }
        }
        // The source marker is added after any clear, so it stays visible. It needs a ready map
        // and a "lat&lng" source position.
        val list = source_position?.split("&")

        list?.let {
            mMap!!.addMarker(MarkerOptions().position(LatLng(list[0].toDouble(), list[1].toDouble())).title(source_name))
        }
    }

}
