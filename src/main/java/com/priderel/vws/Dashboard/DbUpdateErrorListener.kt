/*
 * Volley error listener that only prints the failure's stack trace and leaves the UI unchanged.
 */
package com.priderel.vws.Dashboard

import com.android.volley.Response
import com.android.volley.VolleyError

internal object DbUpdateErrorListener : Response.ErrorListener{
    override fun onErrorResponse(error: VolleyError) {
        error.printStackTrace();
    }
}
