/*
 * Groups a leg's list of steps with its distance and duration.
 */
package com.priderel.vws.DataObject

data class LegsObject(
    val steps: List<StepsObject>,
    val distance: DistanceObject,
    val duration: DurationObject
)
