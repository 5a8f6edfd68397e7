package com.priderel.vws.MyGuardian.Utils

/**
 * A place found by the search: its address, name and place id.
 */
data class PlaceObject(val description: String, val name: String, val placeId: String)
