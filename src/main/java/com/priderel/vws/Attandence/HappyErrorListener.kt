/*
 * Volley error listener that only prints the stack trace and a parsing message to standard output.
 */
package com.priderel.vws.Attandence

import com.android.volley.Response
import com.android.volley.VolleyError

internal object MakeHappyErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {

        error.printStackTrace()
        System.out.print("parsing Error")
    }
}
