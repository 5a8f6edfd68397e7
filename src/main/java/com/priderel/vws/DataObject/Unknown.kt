package com.priderel.vws.DataObject

/**
 * A plain class, so equality is by identity, not by route_name or latitude.
 */
class Unknown (val route_name : String, val latitude : String) {
}
