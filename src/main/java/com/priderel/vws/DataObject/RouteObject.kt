/*
 * Models a route as a list of legs, each one a LegsObject.
 */
package com.priderel.vws.DataObject

data class RouteObject(val legs: List<LegsObject>)
