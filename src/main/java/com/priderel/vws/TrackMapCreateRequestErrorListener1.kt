/*
 * Volley error callback that only prints the error's stack trace.
 */
package com.priderel.vws

import com.android.volley.VolleyError

internal val trackMapCreateRequestErrorListener1: (VolleyError) -> Unit = VolleyError::printStackTrace
