/*
 * Pairs a duration's display text with its integer value.
 */
package com.priderel.vws.DataObject

data class DurationObject(
    val text: String,
    val value: Int
)
