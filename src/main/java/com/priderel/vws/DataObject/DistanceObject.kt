/*
 * Pairs a distance's display text with its integer value.
 */
package com.priderel.vws.DataObject

data class DistanceObject(
    val text: String,
    val value: Int
)
