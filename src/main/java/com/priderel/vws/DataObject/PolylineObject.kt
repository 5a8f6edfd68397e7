/*
 * Holds a polyline's points as one string.
 */
package com.priderel.vws.DataObject

data class PolylineObject(
    val points: String
)
