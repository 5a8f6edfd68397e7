/*
 * Handles a choice in the route spinner by redrawing the map for that route and starting
 * UpdateService for it. It reads the whole route set from the spinner's adapter, finds the chosen
 * route through TrackMap, and writes static fields on TrackMap (sourcePosition, selectedVehicle,
 * vehiclesList, newVehicleList) that the map methods then read. For a real route it zooms to the
 * source, draws the stoppages, fills the vehicle spinner, attaches a listener that focuses on one
 * vehicle, and adds a marker per vehicle. The two placeholder entries instead empty the vehicle
 * spinner, show everything and start the service with "all".
 */
package com.priderel.vws

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.priderel.vws.DataObject.RouteDataa
import com.priderel.vws.DataObject.Stoppage
import com.priderel.vws.Services.UpdateService
import com.priderel.vws.Utils.Helper
import com.priderel.vws.Utils.RouteAdapter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

class RouteSelectedListener(private val trackMap: TrackMap) : AdapterView.OnItemSelectedListener {

    // Overriding onItemSelected method to get the selected route's data
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Stopping the previously started update service
        if (trackMap.preIntent != null)
            // Stops the service with the intent saved by the last selection, so that intent is
            // stopped before preIntent is replaced below.
            trackMap.stopService(trackMap.preIntent)

        // Getting the data of the selected route
        val routeData = (parent?.adapter as RouteAdapter).getData!!


        // Setting the source path of the selected route
        val srcPath = routeData.source_position
        // Positions are two values joined by '&': a source_position of "12.5&77.1" splits into
        // "12.5" at index 0 and "77.1" at index 1, which is how every split below is used.
        TrackMap.sourcePosition = srcPath
        Log.e(
            "NNNNNNNNNNN","${parent.selectedItem.toString()} and ${srcPath.split("&")[0]} and ${
                srcPath.split(
                    "&"
                )[1]
            }"
        )

        // Setting the selected vehicle to blank
        TrackMap.selectedVehicle = ""

        // Checking if the selected route is not "Select route" or "All route vehicles"
        if (parent.selectedItem.toString() != "Select route" && parent.selectedItem.toString() != "All route vehicles") {

            // Removing the previous PolyLine
            if (trackMap.previousPolyUser != null)
                // Removes the line drawn for the user's path to a vehicle.
                trackMap.previousPolyUser?.remove()


            // Getting the data of the selected route
            val selectedRoute = trackMap.filterData(
                routeData,
                parent.selectedItem.toString()
            )

            // Checking if the selected route is not null
            if (selectedRoute != null) {
                // The destination is taken from the filtered route, while the source is read from
                // the adapter's data.
                val destPosition = selectedRoute.destination_position
                // Collects the stops of every data entry whose main_route_id list names this
                // route_id.
                val stoppagePoints = stoppagePoints(routeData, selectedRoute.route_id)
                // The URL is built here from source and destination.
                val path = Helper.getUrl(
                    srcPath.split("&")[0],
                    srcPath.split("&")[1],
                    destPosition.split("&")[0],
                    destPosition.split("&")[1]
                )


                // Zooming to the source of the selected route
                trackMap.zoomToPath(
                    TrackMap.mMap!!,
                    srcPath.split("&")[0],
                    srcPath.split("&")[1]
                )

                // Setting the vehicles list of the selected route
                TrackMap.vehiclesList =
                    selectedRoute.vehicles as ArrayList<RouteDataa.Vechiles>

                // Refreshing the map with the new markers
                trackMap.refreshMap(TrackMap.newVehicleList, TrackMap.newStoppagesList)

                // Drawing the stoppage points
                trackMap.addStoppagesToThePath(stoppagePoints)
                // A route with vehicles gets a vehicle spinner built from their names; a route
                // with none has its vehicle spinner adapter removed.
                if (TrackMap.vehiclesList.isNotEmpty()) {
                    val routeAdapter = RouteAdapter(
                        trackMap.filterVehicleName(TrackMap.vehiclesList)
                    )
                    val spin = trackMap.findViewById<Spinner>(R.id.locationBuses)
                    spin.adapter = routeAdapter
                } else {
                    val spin = trackMap.findViewById<Spinner>(R.id.locationBuses)
                    spin.adapter = null
                }
                // The vehicle listener is replaced on every route selection and reads
                // TrackMap.vehiclesList at selection time, so it always sees the current route's
                // vehicles.
                val spinVehicle = trackMap.findViewById<Spinner>(R.id.locationBuses)
                spinVehicle.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Three cases: a named vehicle focuses on it, "All vehicles" zooms out,
                        // and anything else, such as "Select vehicle", only hides the distance
                        // panel.
                        if (parent?.selectedItem.toString() != "Select vehicle" && parent?.selectedItem.toString() != "All vehicles") {
                            val txtDistance = trackMap.findViewById<TextView>(R.id.distanceText)
                            // Distance and duration text are blanked so figures for the last
                            // vehicle are not shown while a new path is fetched.
                            txtDistance.text = ""
                            val txtDuration = trackMap.findViewById<TextView>(R.id.durationText)
                            txtDuration.text = ""
                            TrackMap.selectedVehicle = parent?.selectedItem.toString()
                            trackMap.hideOtherMarkers(TrackMap.selectedVehicle)
                            // trackList is emptied before focusing on the newly chosen vehicle.
                            TrackMap.trackList.clear()
                            // filterCord returns the vehicle's position as two strings, parsed to
                            // doubles for the camera and passed as text to Helper.getUrl.
                            val cord = trackMap.filterCord(
                                TrackMap.vehiclesList,
                                parent?.selectedItem.toString()
                            )
                            val cameraPosition = CameraPosition.Builder()
                                .target(LatLng(cord.first.toDouble(), cord.second.toDouble()))
                                .zoom(16f)
                                .build()
                            TrackMap.mMap!!.animateCamera(
                                CameraUpdateFactory.newCameraPosition(
                                    cameraPosition
                                )
                            )
                            // The path from the user to the vehicle is requested only when the
                            // user's location is known; without it the distance panel is left as
                            // it was.
                            if (trackMap.mCurrentLocation != null) {
                                val pathUser = Helper.getUrl(
                                    trackMap.mCurrentLocation?.latitude.toString(),
                                    trackMap.mCurrentLocation?.longitude.toString(),
                                    cord.first,
                                    cord.second
                                )
                                Log.e("TrackUserPath", pathUser)
                                trackMap.getDirectionPathFromApi(pathUser, true)
                                val distanceHolder = trackMap.findViewById<LinearLayout>(R.id.distance_holder)
                                distanceHolder.visibility = View.VISIBLE
                            }
                            trackMap.reloadMarkers(parent?.selectedItem.toString(), false)
                        } else if (parent?.selectedItem.toString() == "All vehicles") {
                            val distanceHolder = trackMap.findViewById<LinearLayout>(R.id.distance_holder)
                            distanceHolder.visibility = View.GONE
                            // Zooms out to level 12 around the current camera target without
                            // moving it.
                            TrackMap.mMap!!.animateCamera(
                                CameraUpdateFactory.zoomTo(
                                    12F
                                )
                            )
                            trackMap.reloadMarkers(parent?.selectedItem.toString(), true)
                        } else {
                            val distanceHolder = trackMap.findViewById<LinearLayout>(R.id.distance_holder)
                            distanceHolder.visibility = View.GONE
                            trackMap.reloadMarkers(parent?.selectedItem.toString(), true)
                        }
                    }
                }
                // Keeps the intent in preIntent so the next route selection can stop this service
                // first.
                trackMap.preIntent =
                    Intent(
                        trackMap,
                        UpdateService::class.java
                    )
                trackMap.preIntent!!.putExtra(
                    "ID",
                    selectedRoute.route_id
                )
                trackMap.startService(trackMap.preIntent)
                // Rebuilt from scratch, so it holds exactly one marker per vehicle of the selected
                // route.
                TrackMap.newVehicleList.clear()
                // Destructuring goes by component order of Vechiles: the first component is
                // skipped, and reordering its properties changes which values land in these names.
                for ((_, vehicle_name, latitude, longitude, vehicle_mobile) in TrackMap.vehiclesList) {
                    val marker = TrackMap.mMap!!.addMarker(
                        MarkerOptions().position(
                            LatLng(
                                latitude.toDouble(),
                                longitude.toDouble()
                            )
                        ).title(vehicle_name).icon(
                            BitmapDescriptorFactory.fromResource(
                                R.drawable.bus
                            )
                        )
                    )
                    // Packs name and mobile into the snippet joined by '&'.
                    marker.snippet = "$vehicle_name&$vehicle_mobile"
                    TrackMap.newVehicleList.add(marker)
                }
                for (i in TrackMap.newVehicleList) {
                    Log.e("Track Map", "Size Track " + i.position)
                }
                Log.e("Track Map", "Size Track " + TrackMap.newVehicleList.size)
            }
        } else if (parent.selectedItem.toString() == "Select route" || parent.selectedItem.toString() == "All route vehicles") {
            val spin = trackMap.findViewById<Spinner>(R.id.locationBuses)
            // An empty adapter leaves the vehicle spinner with no entries.
            val adapter =
                RouteAdapter(ArrayList<String>())
            spin.adapter = adapter
            val distanceHolder = trackMap.findViewById<LinearLayout>(R.id.distance_holder)
            distanceHolder.visibility = View.GONE
            trackMap.showEverything(routeData)
            trackMap.preIntent =
                Intent(
                    trackMap,
                    UpdateService::class.java
                )
            // "all" is sent as the ID instead of a route_id.
            trackMap.preIntent!!.putExtra("ID", "all")
            trackMap.startService(trackMap.preIntent)
            // Institute coordinates are read from the "default" preferences, with the fixed
            // strings used when none are saved.
            val res = trackMap.getSharedPreferences("default", Context.MODE_PRIVATE)
            val lat = res.getString("INSTITUTE_LAT", "30.9319729")
            val lng = res.getString("INSTITUTE_LNG", "74.6374875")

            TrackMap.mMap!!.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(lat!!.toDouble(), lng!!.toDouble()), 12f
                )
            )
        }
    }

    // get the stoppage points of the route
    private fun stoppagePoints(routeData: RouteDataa, routeID: String): ArrayList<Stoppage> {
        // Returns one Stoppage per matching entry, in data order; if no entry matches, the list is
        // empty.
        val stoppageList = ArrayList<Stoppage>()
        routeData.data.filter { it ->
            isStoppagePoint(it.main_route_id, routeID)
        }.forEach {
            stoppageList.add(Stoppage(it.destination, it.destination_position))
        }
        return stoppageList
    }

    // check if the stoppage point belongs to the route or not
    private fun isStoppagePoint(mainRouteId: String, routeID: String): Boolean =
        mainRouteId.split(",").contains(routeID)

    // implement empty method onNothingSelected
    override fun onNothingSelected(parent: AdapterView<*>?) {
        // not implemented
    }

}
