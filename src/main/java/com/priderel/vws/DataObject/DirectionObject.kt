/*
 * Holds a directions result: a list of routes and a status string.
 */
package com.priderel.vws.DataObject

data class DirectionObject(
    val routes: List<RouteObject>,
    val status: String
)
