/*
 * Carries one weather reading as plain strings; only android_url may be null.
 */
package com.priderel.vws.DataObject

data class Weather(
    var weather: String,
    var temp: String,
    var temp_min: String,
    var temp_max: String,
    var name: String,
    var date: String,
    var desc: String,
    var android_url: String?,
    var query: String
)
