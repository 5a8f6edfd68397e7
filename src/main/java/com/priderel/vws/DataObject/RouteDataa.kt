/*
 * Holds one source's name and position, with a list of routes to destinations, each carrying the
 * vehicles on that route. Every field is a String apart from the nested lists and vehicle_mobile.
 */
package com.priderel.vws.DataObject

data class RouteDataa (
    var source_position : String,
    var source_name : String,
    var data : List<Data>

    ) {
        /**
         * One destination route and the vehicles assigned to it.
         */
        data class Data (
            var route_id : String,
            var destination : String,
            var destination_position : String,
            var  main_route_id: String,
            var vehicles : List<Vechiles>
        )

        /**
         * Coordinates are kept as strings, and vehicle_mobile may be null.
         */
        data class Vechiles (
            var vehicle_id : String,
            var vehicle_name : String,
            var latitude : String,
            var longitude : String,
            var vehicle_mobile : String?
        )
}
