/*
 * Holds a list of vehicle records, each with its route and coordinates kept as strings.
 */
package com.priderel.vws.DataObject

data class UpdateData(
    val data: List<Data>
) {
    data class Data(
        var vehicle_id: String,
        var vehicle_name: String,
        var latitude: String,
        var longitude: String,
        var vehicle_mobile: String?,
        var main_route_id: String
    )
}
