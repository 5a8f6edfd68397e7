/*
 * Adapts a Kotlin function to Volley's Response.ErrorListener by passing each error on to it.
 */
package com.priderel.vws

import com.android.volley.Response
import com.android.volley.VolleyError

internal class TrackMapErrorListener(private val function: (VolleyError) -> Unit) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) = function(error)
}
