package com.priderel.vws.MyGuardian.Utils

/**
 * Receives the server's reply of a TaskManager call, null when the call failed.
 */
interface AsyncCallback {
    fun onTaskCompleted(response: String?)
}
