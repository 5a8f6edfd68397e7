/*
 * Holds a single PolylineObject as its only field, named polyline.
 */
package com.priderel.vws.DataObject

data class StepsObject(val polyline: PolylineObject)
