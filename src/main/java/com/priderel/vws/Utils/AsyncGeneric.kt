/*
 * Single-method callback interface that hands its implementer a nullable value of whatever type
 * the caller picks.
 */
package com.priderel.vws.Utils

interface AsyncGeneric {
    fun <E>onTaskCompleted(response: E?)
}
